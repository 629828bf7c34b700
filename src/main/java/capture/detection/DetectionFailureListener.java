package capture.detection;

import androidx.annotation.NonNull;

import br.com.evladex.sdk.captura.CapturaActivity;

import com.google.android.gms.tasks.OnFailureListener;

public class DetectionFailureListener implements OnFailureListener {

    public DetectionFailureListener(CapturaActivity activity) {
    }

    @Override
    public void onFailure(@NonNull Exception e) {
    }
}
