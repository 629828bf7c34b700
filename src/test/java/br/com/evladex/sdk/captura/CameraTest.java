package br.com.evladex.sdk.captura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.TorchState;
import androidx.camera.core.impl.CameraControlInternal;

import br.com.evladex.sdk.captura.stubs.StandInCamera;

import capture.detection.ObjectDetectorProcessor;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CameraTest extends Host {

    @Test
    public void useCasesAreBound() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        assertTrue(activity.cameraProvider.isBound(activity.preview));
        assertTrue(activity.cameraProvider.isBound(activity.imageCapture));
        assertTrue(activity.cameraProvider.isBound(activity.imageAnalysis));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.torchImg).getVisibility());
    }

    @Test
    public void torchHiddenWithoutFlashUnit() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), false);
        assertEquals(View.GONE, activity.findViewById(R.id.torchImg).getVisibility());
    }

    @Test
    public void torchSwitchesOnAndOff() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        activity.findViewById(R.id.torchImg).performClick();
        // The torch state reaches the LiveData asynchronously through CameraX, so it is polled
        // instead of read right after the click.
        await(() -> activity.camera.getCameraInfo().getTorchState().getValue() == TorchState.ON);
        activity.findViewById(R.id.torchImg).performClick();
        await(() -> activity.camera.getCameraInfo().getTorchState().getValue() == TorchState.OFF);
    }

    @Test
    public void controlsWaitForTheCamera() throws Exception {
        // The camera is installed by hand because Host.launch would run the whole lifecycle.
        StandInCamera.install(RuntimeEnvironment.getApplication(), true);
        // created but not started, the activity is not handed the camera provider yet
        CapturaActivity activity = Robolectric.buildActivity(CapturaActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CapturaActivity.class).putExtra("chave", "chave-de-teste")).create().get();
        assertNull(activity.camera);
        activity.findViewById(R.id.torchImg).performClick();
        // The arguments are down time, event time, action, x, y and meta state: a single press at
        // (100, 100) in the preview.
        activity.previewView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Neither the click nor the touch may reach a camera that is still null, so the torch flag
        // stays false.
        assertFalse(activity.torchOn);
    }

    @Test
    public void tapStartsFocusAndMetering() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        // Reaches Camera2's focus-metering control through CameraX internals, because the public
        // API gives no way to read the regions in force.
        Object control = ((Camera2CameraControlImpl) ((CameraControlInternal) activity.camera.getCameraControl())
                .getImplementation()).getFocusMeteringControl();
        Field afRegions = control.getClass().getDeclaredField("mAfRects");
        afRegions.setAccessible(true);
        activity.previewView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        await(() -> ((Object[]) afRegions.get(control)).length == 1);
    }

    private static void show(CapturaActivity activity, Rect card, int text, int icon) throws Exception {
        // Sets what the next frame shows, then waits for the description text, since the frame's
        // result arrives on the main thread.
        StandInCamera.card = card;
        StandInCamera.frame(activity);
        await(() -> ((TextView) activity.findViewById(R.id.textoDescricao)).getText().equals(activity.getString(text)));
        // Robolectric's shadow keeps the resource id a drawable was built from, so the icon can be
        // compared by id.
        assertEquals(icon, shadowOf(((ImageView) activity.findViewById(R.id.iconeCaptura)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void guidanceFollowsTheDocument() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        // the upright frame is 240 px wide, the preview 320: the band takes boxes 108 to 132 px wide
        assertEquals(320, activity.previewView.getWidth());
        show(activity, null, R.string.captura_estado_encaixe_documento, R.drawable.icone_aguardando_documento);
        // The overlay is given the upright size, the sensor's 320 x 240 turned by 90 degrees into
        // 240 x 320.
        assertEquals(StandInCamera.HEIGHT, activity.graphicOverlay.imageWidth);
        assertEquals(StandInCamera.WIDTH, activity.graphicOverlay.imageHeight);
        // A card 80 px wide is below the 108 px edge of the band.
        show(activity, new Rect(100, 100, 180, 200), R.string.captura_estado_aproxime_documento, R.drawable.icone_aproxime_documento);
        // A card 224 px wide is above the 132 px edge.
        show(activity, new Rect(0, 40, 224, 280), R.string.captura_estado_afaste_documento, R.drawable.icone_afaste_documento);
        // A card 120 px wide falls inside 108 to 132, so this is the state that also tints docFit.
        show(activity, new Rect(60, 60, 180, 260), R.string.captura_estado_aguarde, R.drawable.icone_sucesso);
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#8ec46f"), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(R.id.docFit)).getColorFilter());
    }

    @Test
    public void pauseAndDestroyStopTheDetector() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        ObjectDetectorProcessor detector = (ObjectDetectorProcessor) activity.imageProcessor;
        StandInCamera.frame(activity);
        await(() -> detector.runCount == 1);
        // Pause must cancel the executor and shut the processor down, with its counters back at
        // zero even though one frame had run.
        controller.pause();
        assertTrue(detector.executor.cancelled.get() && detector.isShutdown);
        assertEquals(0, detector.runCount);
        assertEquals(0L, detector.totalRunMs);
        // java.util.Timer throws IllegalStateException on schedule once it has been cancelled,
        // which shows the pause cancelled the timer.
        assertThrows(IllegalStateException.class, () -> detector.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));

        controller.resume();
        ObjectDetectorProcessor next = (ObjectDetectorProcessor) activity.imageProcessor;
        // Resume builds a new processor instead of reviving the one that was shut down.
        assertNotSame(detector, next);
        controller.pause().stop().destroy();
        assertTrue(next.executor.cancelled.get() && next.isShutdown);
    }
}
