// Stand-in for the camera device, which this machine and Robolectric lack: it registers a camera
// with Robolectric's camera service and does the device's part, frames and photos, of what
// CameraX asks for. See README.md, "Stand-ins".
package br.com.evladex.sdk.captura.stubs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.net.Uri;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.imagecapture.RequestWithCallback;
import androidx.camera.core.imagecapture.TakePictureManagerImpl;
import androidx.camera.core.impl.TagBundle;

import br.com.evladex.sdk.captura.CapturaActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class StandInCamera {

    /** The sensor's frame; it is mounted at 90 degrees, so the upright picture is HEIGHT x WIDTH. */
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    private static final int TABLE = 40;
    private static final int PAPER = 220;

    /** What is in front of the camera: a light card on a dark table, in the upright picture; null for none. */
    public static Rect card;

    /** Registers a back camera, with or without a flash unit. */
    public static void install(Context context, boolean flashUnit) {
        card = null;
        Size size = new Size(WIDTH, HEIGHT);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flashUnit);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, WIDTH, HEIGHT));
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AF_MODE_AUTO});
        // JPEG is given as its HAL format, 0x21
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, size)
                .addOutputSize(ImageFormat.YUV_420_888, size)
                .addOutputSize(ImageFormat.PRIVATE, size)
                .build());
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera("0", characteristics);
    }

    private static int luminance(int x, int y) {
        return card != null && card.contains(x, y) ? PAPER : TABLE;
    }

    /** Hands the analyzer that the activity set on its ImageAnalysis one frame, as the sensor sees the card. */
    public static void frame(CapturaActivity activity) throws Exception {
        ByteBuffer luma = ByteBuffer.allocate(WIDTH * HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // turned 90 degrees clockwise, the sensor's (x, y) stands at (HEIGHT - 1 - y, x)
                luma.put(y * WIDTH + x, (byte) luminance(HEIGHT - 1 - y, x));
            }
        }
        Field analyzer = ImageAnalysis.class.getDeclaredField("mSubscribedAnalyzer");
        analyzer.setAccessible(true);
        ((ImageAnalysis.Analyzer) analyzer.get(activity.imageAnalysis)).analyze(new Frame(new LumaImage(luma), 90));
    }

    /**
     * Does the device's part of the activity's pending takePicture: writes the upright picture as a
     * JPEG to the requested file (or, when the storage fails, an empty file) and reports it saved.
     */
    public static void photograph(CapturaActivity activity, boolean written) throws Exception {
        RequestWithCallback request = pendingRequest(activity.imageCapture);
        File file = request.getTakePictureRequest().getOutputFileOptions().getFile();
        BufferedImage picture = new BufferedImage(HEIGHT, WIDTH, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < WIDTH; y++) {
            for (int x = 0; x < HEIGHT; x++) {
                picture.setRGB(x, y, luminance(x, y) * 0x010101);
            }
        }
        file.createNewFile();
        if (written) {
            ImageIO.write(picture, "jpg", file);
        }
        request.onImageCaptured();
        request.onFinalResult(new ImageCapture.OutputFileResults(Uri.fromFile(file)));
    }

    /** Reports the activity's pending takePicture failed, as a device does when it cannot write the photo. */
    public static void failPhoto(CapturaActivity activity) throws Exception {
        RequestWithCallback request = pendingRequest(activity.imageCapture);
        request.onImageCaptured();
        request.onProcessFailure(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, "Cannot write the photo", null));
    }

    private static RequestWithCallback pendingRequest(ImageCapture imageCapture) throws Exception {
        Method manager = ImageCapture.class.getDeclaredMethod("getTakePictureManager");
        manager.setAccessible(true);
        return ((TakePictureManagerImpl) manager.invoke(imageCapture)).getCapturingRequest();
    }

    /** A YUV frame with its luminance plane alone (nothing reads the others). */
    private static final class LumaImage extends Image {

        private final Plane plane;

        LumaImage(ByteBuffer luma) {
            plane = new Plane() {
                @Override public int getRowStride() { return WIDTH; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return luma; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return WIDTH; }
        @Override public int getHeight() { return HEIGHT; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
        /**
         * Closing does nothing here, unlike an Image on a device, whose buffers are released by
         * close.
         */
        @Override public void close() { }
    }

    private static final class Frame implements ImageProxy {

        private final Image image;
        private final ImageInfo info;

        Frame(Image image, int rotationDegrees) {
            this.image = image;
            this.info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, rotationDegrees, new Matrix(), 0);
        }

        @Override public void close() { }
        @Override public Rect getCropRect() { return new Rect(0, 0, WIDTH, HEIGHT); }
        /**
         * The crop rectangle passed in is ignored and getCropRect always gives the whole frame,
         * unlike CameraX's ImageProxy, which keeps the rectangle set.
         */
        @Override public void setCropRect(Rect rect) { }
        @Override public int getFormat() { return image.getFormat(); }
        @Override public int getHeight() { return HEIGHT; }
        @Override public int getWidth() { return WIDTH; }
        /**
         * No planes are given, unlike CameraX's ImageProxy, which exposes its image's planes.
         */
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[0]; }
        @Override public ImageInfo getImageInfo() { return info; }
        @Override public Image getImage() { return image; }
    }
}
