/*
 * Runs a subclass's detection on each camera frame and times every successful run. A frame that
 * arrives after isShutdown is set is closed at once; any other frame becomes an InputImage with
 * its rotation and goes to detectInImage. On success the elapsed time is added to the counters on
 * the executor before onSuccess is called. The frame is closed once the task completes, on success
 * or failure alike, and that close hands it back to CameraX.
 */
package capture.overlay;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import br.com.evladex.sdk.captura.vision.GraphicOverlay;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.util.Timer;

public abstract class VisionImageProcessor<T> implements ImageProcessor {

    // Results reach the subclass on the main thread, and none once the processor is released
    public final GatedExecutor executor;
    public final Timer timer = new Timer();
    /**
     * This flag is read only when a frame arrives, so it stops new detections but not one already
     * under way.
     */
    public boolean isShutdown;
    public int runCount;
    public long totalRunMs;
    public long lastRunMs;

    public VisionImageProcessor(Context context) {
        // ContextCompat.getMainExecutor runs its tasks on the main thread, so the counters below
        // and onSuccess are touched only there.
        executor = new GatedExecutor(ContextCompat.getMainExecutor(context));
    }

    // Detects in the frame, upright by its rotation, and closes the frame when detection is done
    @OptIn(markerClass = ExperimentalGetImage.class)
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException {
        if (isShutdown) {
            image.close();
            return;
        }
        long start = SystemClock.elapsedRealtime();
        detectInImage(InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees()))
                .addOnSuccessListener(executor, results -> {
                    // The time covers detection plus the wait to reach the main thread: with a
                    // start at 1000 ms and a listener at 1042 ms, lastRunMs is 42, and totalRunMs
                    // / runCount gives the mean run time.
                    lastRunMs = SystemClock.elapsedRealtime() - start;
                    totalRunMs += lastRunMs;
                    runCount++;
                    onSuccess(results, graphicOverlay);
                })
                .addOnCompleteListener(task -> image.close());
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(@NonNull T results, @NonNull GraphicOverlay graphicOverlay);
}
