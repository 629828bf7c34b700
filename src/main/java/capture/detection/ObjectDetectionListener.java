package capture.detection;

import android.content.Context;

import capture.overlay.VisionImageProcessor;

import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.util.List;

public class ObjectDetectionListener extends VisionImageProcessor<List<DetectedObject>> {

    public final ObjectDetector objectDetector;
    public DetectionResultListener listener;

    public interface DetectionResultListener {
        void onObjectsDetected(List<DetectedObject> detectedObjects);
    }

    public ObjectDetectionListener(Context context) {
        super(context);
        ObjectDetectorOptions options =
                new ObjectDetectorOptions.Builder()
                        .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
                        .enableClassification()
                        .build();
        objectDetector = ObjectDetection.getClient(options);
        listener = (DetectionResultListener) context;
    }

    // Stops further processing, resets the counters and closes the detector
    public void release() {
        executor.cancelled.set(true);
        isShutdown = true;
        runCount = 0;
        totalRunMs = 0L;
        lastRunMs = 0L;
        timer.cancel();
        objectDetector.close();
    }
}
