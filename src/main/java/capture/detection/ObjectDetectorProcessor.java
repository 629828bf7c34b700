/*
 * Runs ML Kit object detection, in stream mode with classification, on images handed in through
 * the VisionImageProcessor base class. Each result list goes to a listener, which is the
 * constructing Context cast to DetectionResultListener. stop() ends processing by raising the
 * executor's cancelled flag and isShutdown, zeroing the run counters, cancelling the timer and
 * closing the detector.
 */
package capture.detection;

import android.content.Context;

import androidx.annotation.NonNull;

import br.com.evladex.sdk.captura.vision.GraphicOverlay;

import capture.overlay.VisionImageProcessor;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.util.List;

public class ObjectDetectorProcessor extends VisionImageProcessor<List<DetectedObject>> {

    public final ObjectDetector objectDetector;
    /**
     * This is the same object as the Context given to the constructor.
     */
    public DetectionResultListener listener;

    public interface DetectionResultListener {
        void onObjectsDetected(List<DetectedObject> detectedObjects);
    }

    public ObjectDetectorProcessor(Context context) {
        super(context);
        ObjectDetectorOptions options =
                new ObjectDetectorOptions.Builder()
                        .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
                        .enableClassification()
                        .build();
        // Stream mode targets successive frames rather than single stills.
        objectDetector = ObjectDetection.getClient(options);
        // The constructor throws ClassCastException unless the Context implements
        // DetectionResultListener.
        listener = (DetectionResultListener) context;
    }

    @Override
    protected Task<List<DetectedObject>> detectInImage(InputImage image) {
        return objectDetector.process(image);
    }

    @Override
    protected void onSuccess(@NonNull List<DetectedObject> results, @NonNull GraphicOverlay graphicOverlay) {
        // Every result list is passed on, including an empty one.
        listener.onObjectsDetected(results);
    }

    // Stops further processing, resets the counters and closes the detector
    public void stop() {
        // The flags that halt further work are set before the detector is closed at the end.
        executor.cancelled.set(true);
        isShutdown = true;
        runCount = 0;
        totalRunMs = 0L;
        lastRunMs = 0L;
        timer.cancel();
        objectDetector.close();
    }
}
