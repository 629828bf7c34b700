/*
 * OkHttp callback for the key check made before capture is shown. A successful reply whose JSON
 * holds a "res" object makes the capture layout visible and hides the progress overlay. A network
 * failure or any error while reading the reply finishes the activity with ERRO_CHAVE_INVALIDA,
 * with a different message for each case.
 */
package capture.detection;

import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.evladex.sdk.captura.CapturaActivity;
import br.com.evladex.sdk.captura.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class LicenseCallback implements Callback {

    public final CapturaActivity activity;

    public LicenseCallback(CapturaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A transport failure asks the user to check the internet and try again.
        activity.finishWithError(CapturaActivity.ERRO_CHAVE_INVALIDA, "Erro ao iniciar a aplicação, verifique a internet e tente novamente");
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {

            // A non-2xx status jumps to the catch and ends with "Chave inválida".
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

            // getJSONObject throws if "res" is absent or not an object, which also leads to the
            // catch.
            JSONObject res = new JSONObject(response.body().string()).getJSONObject("res");

            if (res != null) {
                // OkHttp delivers this callback off the UI thread, so the view changes are posted
                // to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Show the capture layout and hide the progress overlay
                        ConstraintLayout cameraLayout = activity.findViewById(R.id.layoutCaptura);
                        FrameLayout greyLayout = activity.findViewById(R.id.progress_overlay);
                        cameraLayout.setVisibility(View.VISIBLE);
                        greyLayout.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            activity.finishWithError(CapturaActivity.ERRO_CHAVE_INVALIDA, "Chave inválida");
        }
    }
}
