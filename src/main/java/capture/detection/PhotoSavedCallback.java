/*
 * CameraX callback for a photo written to activity.imagePath. On success it sets captureState to 3
 * and turns the torch off. If cropDocument is set, it runs a one-off single-image detection whose
 * listeners crop the photo and then upload or return it. Otherwise it goes straight to upload or
 * return, depending on validateDocument. On a save error it turns the torch off and finishes with
 * ERRO_CAPTURAR_IAMGEM.
 */
package capture.detection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import br.com.evladex.sdk.captura.CapturaActivity;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

public class PhotoSavedCallback implements ImageCapture.OnImageSavedCallback {

    public final CapturaActivity activity;

    public PhotoSavedCallback(CapturaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
        activity.captureState = 3;
        activity.camera.getCameraControl().enableTorch(false);

        if (activity.cropDocument) {
            // Detect the document in the saved photo and crop it
            Bitmap bitmap = BitmapFactory.decodeFile(activity.imagePath);
            // This uses single-image mode without classification, unlike the stream detector,
            // because only one still is checked.
            ObjectDetectorOptions options = new ObjectDetectorOptions.Builder()
                    .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                    .build();
            ObjectDetector objectDetector = ObjectDetection.getClient(options);
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            // The detector is closed on completion, so it is released after both success and
            // failure.
            objectDetector.process(image)
                    .addOnSuccessListener(new DetectionSuccessListener(activity, bitmap))
                    .addOnFailureListener(new DetectionFailureListener(activity))
                    .addOnCompleteListener(task -> objectDetector.close());
        } else {
            // Without cropping, the file goes on exactly as CameraX saved it.
            if (activity.validateDocument)
                CapturaActivity.uploadDocument(activity);
            else
                CapturaActivity.returnCapturedResult(activity);
        }

    }

    @Override
    public void onError(@NonNull ImageCaptureException exception) {
        // The torch is switched off on the error path as well as on success.
        activity.camera.getCameraControl().enableTorch(false);
        activity.finishWithError(CapturaActivity.ERRO_CAPTURAR_IAMGEM, "Erro ao salvar imagem de captura");
    }
}
