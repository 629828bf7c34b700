package capture.detection;

import androidx.annotation.NonNull;

import br.com.evladex.sdk.captura.CapturaActivity;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Runs when ML Kit detection fails; the photo saved on disk stays uncropped.
 */
public class DetectionFailureListener implements OnFailureListener {

    public final CapturaActivity activity;

    public DetectionFailureListener(CapturaActivity activity) {
        this.activity = activity;
    }

    // Without a crop the whole photo goes on, as when no document is found in it
    @Override
    public void onFailure(@NonNull Exception e) {
        if (activity.validateDocument)
            CapturaActivity.uploadDocument(activity);
        else
            CapturaActivity.returnCapturedResult(activity);
    }
}
