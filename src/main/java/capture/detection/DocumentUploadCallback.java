/*
 * OkHttp callback for the document upload. Every outcome ends in returnCapturedResult. The
 * activity's documentType and score are set only when the reply's JSON has type "success".
 */
package capture.detection;

import br.com.evladex.sdk.captura.CapturaActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class DocumentUploadCallback implements Callback {

    public final CapturaActivity activity;

    public DocumentUploadCallback(CapturaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A network failure returns the result without a type or score.
        CapturaActivity.returnCapturedResult(activity);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // A non-2xx reply is thrown here so the catch below handles it like a parse error.
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            JSONObject jsonObject = new JSONObject(response.body().string());
            // For any other type, documentType and score keep their earlier values.
            if (jsonObject.getString("type").equals("success")) {
                JSONObject data = jsonObject.getJSONObject("data");
                activity.documentType = data.getString("type");
                activity.score = data.getString("score");
            }
            CapturaActivity.returnCapturedResult(activity);
        } catch (Exception e) {
            response.close();
            CapturaActivity.returnCapturedResult(activity);
        }
    }
}
