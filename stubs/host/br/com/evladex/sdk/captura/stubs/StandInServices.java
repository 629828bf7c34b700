// Stand-in for the licence and document services at www.docscan.example, which this machine
// cannot reach: an HTTPS server on this machine's port 443 (stubs/hosts points the name here).
// The licence service always refuses. See README.md, "Stand-ins".
package br.com.evladex.sdk.captura.stubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HeldCertificate;

public final class StandInServices extends Dispatcher {

    /** The shape of an ID-1 card, 85.6 x 54 mm. */
    private static final double CARD_PROPORTION = 85.6 / 54;

    private static MockWebServer server;

    /**
     * Starts the server once per JVM, with a certificate for www.docscan.example that this JVM's
     * clients are told to trust. Call it before the first HTTPS client is built.
     */
    public static synchronized MockWebServer start() throws Exception {
        if (server == null) {
            char[] password = "stand-in".toCharArray();
            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("www.docscan.example").build();
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("docscan", certificate.certificate());
            File trustStore = File.createTempFile("docscan", ".p12");
            trustStore.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(trustStore)) {
                trusted.store(out, password);
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("docscan", certificate.keyPair().getPrivate(), password, new Certificate[] {certificate.certificate()});
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);

            server = new MockWebServer();
            server.useHttps(context.getSocketFactory(), false);
            server.setDispatcher(new StandInServices());
            server.start(443);
        }
        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        switch (request.getPath()) {
            case "/ws/mobile/sdk-licenca":
                return new MockResponse().setResponseCode(403).setBody("{\"erro\":\"chave recusada\"}");
            case "/ws/mobile/type-document":
                return new MockResponse().setBody(typeDocument(request));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** Types the uploaded photo by its orientation, and scores how near its proportion is to a card's. */
    private static String typeDocument(RecordedRequest request) {
        try {
            String contentType = request.getHeader("Content-Type");
            MultipartReader reader = new MultipartReader(request.getBody().clone(), contentType.substring(contentType.indexOf("boundary=") + 9));
            BufferedImage photo = null;
            String key = null;
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                String disposition = part.headers().get("Content-Disposition");
                if (disposition.contains("name=\"file\"")) {
                    photo = ImageIO.read(part.body().inputStream());
                } else if (disposition.contains("name=\"key\"")) {
                    key = part.body().readUtf8();
                }
            }
            if (photo == null || key == null || key.isEmpty()) {
                return "{\"type\":\"error\",\"message\":\"Arquivo e chave são obrigatórios\"}";
            }
            double proportion = (double) Math.max(photo.getWidth(), photo.getHeight()) / Math.min(photo.getWidth(), photo.getHeight());
            double score = Math.max(0, 1 - Math.abs(proportion - CARD_PROPORTION) / CARD_PROPORTION);
            return String.format(Locale.ROOT, "{\"type\":\"success\",\"data\":{\"type\":\"%s\",\"score\":\"%.2f\"}}",
                    photo.getWidth() >= photo.getHeight() ? "documento_horizontal" : "documento_vertical", score);
        } catch (IOException e) {
            return "{\"type\":\"error\",\"message\":\"Envio ilegível\"}";
        }
    }
}
