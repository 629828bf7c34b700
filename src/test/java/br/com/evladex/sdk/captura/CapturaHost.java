package br.com.evladex.sdk.captura;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

/**
 * The README's start: launches CapturaActivity as a host app does, with the extras given as
 * -Dchave, -DcropDocumento and -DvalidaDocumento, and prints the result it ends with.
 */
public class CapturaHost extends Host {

    @Test
    public void start() throws Exception {
        Intent extras = new Intent()
                .putExtra("cropDocumento", Boolean.parseBoolean(System.getProperty("cropDocumento", "true")))
                .putExtra("validaDocumento", Boolean.parseBoolean(System.getProperty("validaDocumento", "true")));
        // Without -Dchave no key is passed, and the activity ends with the invalid-key result.
        if (System.getProperty("chave") != null) {
            extras.putExtra("chave", System.getProperty("chave"));
        }
        CapturaActivity activity = launch(extras, true);
        // This waits about 5 s at most, then fails if the activity has not finished.
        await(activity::isFinishing);
        StringBuilder printed = new StringBuilder("CapturaActivity result " + resultCode(activity));
        Bundle result = result(activity).getExtras();
        for (String key : result.keySet()) {
            printed.append(", ").append(key).append(": ").append(result.get(key));
        }
        System.out.println(printed);
    }
}
