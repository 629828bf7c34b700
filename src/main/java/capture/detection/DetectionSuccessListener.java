/*
 * Handles a finished detection on the saved photo. If any object was found, the bitmap is cropped
 * to the first object's bounding box and written over the image file as a JPEG. Then the photo is
 * either uploaded for validation or returned, depending on the activity's validateDocument flag.
 */
package capture.detection;

import android.graphics.Bitmap;
import android.graphics.Rect;

import br.com.evladex.sdk.captura.CapturaActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.objects.DetectedObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DetectionSuccessListener implements OnSuccessListener<List<DetectedObject>> {

    public final Bitmap bitmap;
    public final CapturaActivity activity;

    public DetectionSuccessListener(CapturaActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void onSuccess(List<DetectedObject> detectedObjects) {
        // An empty list leaves the saved file as it was.
        if (detectedObjects.size() > 0) {
            // Overwrite the saved photo with the area of the first detected object
            Rect boundingBox = detectedObjects.get(0).getBoundingBox();
            Bitmap bitmapCrop = Bitmap.createBitmap(bitmap, boundingBox.left, boundingBox.top,
                    boundingBox.width(), boundingBox.height());
            try (FileOutputStream out = new FileOutputStream(activity.imagePath)) {
                bitmapCrop.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                // A write error is only printed, and the flow still continues below.
                e.printStackTrace();
            }
        }
        // This runs whether or not a crop was written.
        if (activity.validateDocument)
            CapturaActivity.uploadDocument(activity);
        else
            CapturaActivity.returnCapturedResult(activity);
    }
}
