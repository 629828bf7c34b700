package br.com.evladex.sdk.captura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import br.com.evladex.sdk.captura.stubs.StandInCamera;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class CaptureTest extends Host {

    /** Inside the band: half the upright frame's width, on JPEG block edges. */
    private static final Rect CARD = new Rect(56, 56, 176, 256);

    /**
     * Idle runs what the frame posted, then idleFor moves the main looper's clock on so delayed
     * tasks fire: 3 s with the card in the band starts the capture, while 2 s does not.
     */
    private static void frame(CapturaActivity activity, Rect card, int seconds) throws Exception {
        StandInCamera.card = card;
        StandInCamera.frame(activity);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Holds the card in the band for 3 s, then lets the stand-in camera take the photo the activity asks for (an old one is gone). */
    private static void capture(CapturaActivity activity, boolean written) throws Exception {
        frame(activity, CARD, 3);
        // captureState 2 is the state the activity is in once it has asked for the photo.
        assertEquals(2, activity.captureState);
        assertFalse(new File(activity.imagePath).exists());
        StandInCamera.photograph(activity, written);
        await(() -> resultCode(activity) == CapturaActivity.SUCESSO_CAPTURA_IMAGEM);
    }

    private static BitmapFactory.Options size(String path) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        return size;
    }

    private static RecordedRequest upload() throws InterruptedException {
        // Requests are drained in order, skipping the licence and any others, until one goes to
        // type-document; the loop gives null once no request arrives for 2 s.
        for (RecordedRequest request; (request = services.takeRequest(2, TimeUnit.SECONDS)) != null; ) {
            if (request.getPath().equals("/ws/mobile/type-document")) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void launchToResultWithCropAndValidation() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        File old = new File(activity.imagePath);
        assertTrue(old.createNewFile());
        // leaving the band cancels the timer
        frame(activity, CARD, 2);
        // Leaving the band after 2 s puts the state back to 1 and the old file stays, so nothing
        // was taken yet.
        frame(activity, null, 2);
        assertEquals(1, activity.captureState);
        assertTrue(old.exists());

        capture(activity, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_overlay).getVisibility());
        assertEquals(new File(activity.getFilesDir(), "doc.jpg").getPath(), result(activity).getStringExtra("arquivo"));
        // With cropping on, the photo is cut to CARD: 120 x 200 px.
        assertEquals(CARD.width(), size(activity.imagePath).outWidth);
        assertEquals(CARD.height(), size(activity.imagePath).outHeight);
        assertTrue(upload().getBody().readUtf8().contains("chave-de-teste"));
        // the stand-in service types a portrait photo of 120 x 200 as vertical, 1.67 against a card's 1.585
        assertEquals("documento_vertical", result(activity).getStringExtra("tipo"));
        // The score is traced as 200 / 120 = 1.667, |1.667 - 1.585| / 1.585 = 0.051, and 1 - 0.051
        // = 0.949, which prints as 0.95.
        assertEquals("0.95", result(activity).getStringExtra("score"));
    }

    @Test
    public void withoutCropOrValidationKeepsWholePhoto() throws Exception {
        CapturaActivity activity = behindLicence(new Intent()
                .putExtra("cropDocumento", false).putExtra("validaDocumento", false), true);
        capture(activity, true);
        // Without crop the whole upright picture is kept, 240 x 320, with no upload and no type.
        assertEquals(StandInCamera.HEIGHT, size(activity.imagePath).outWidth);
        assertEquals(StandInCamera.WIDTH, size(activity.imagePath).outHeight);
        assertNull(result(activity).getStringExtra("tipo"));
        assertNull(upload());
    }

    @Test
    public void failedDetectionStillUploadsAndReturns() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        capture(activity, false);
        assertNotNull(upload());
        // an upload without a photo is not typed
        assertNull(result(activity).getStringExtra("tipo"));
    }

    @Test
    public void photoNotSavedEndsWithCaptureError() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        frame(activity, CARD, 3);
        StandInCamera.failPhoto(activity);
        await(() -> resultCode(activity) == CapturaActivity.ERRO_CAPTURAR_IAMGEM);
        assertEquals("Erro ao salvar imagem de captura", result(activity).getStringExtra("erro"));
    }
}
