/*
 * Checks the licence gate and the ways a user leaves CapturaActivity, reading the result code and
 * the erro extra through Robolectric's shadow of the activity.
 */
package br.com.evladex.sdk.captura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import capture.detection.LicenseCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class CapturaActivityTest extends Host {

    @Test
    public void withoutKeyEndsWithInvalidKeyBeforeAnyWork() throws Exception {
        // With an empty key the activity ends before imagePath is ever set.
        CapturaActivity activity = launch(new Intent().putExtra("chave", ""), true);
        assertEquals(CapturaActivity.ERRO_CHAVE_INVALIDA, resultCode(activity));
        assertEquals("Chave e/ou arquivo inválido ou não fornecido", result(activity).getStringExtra("erro"));
        assertNull(activity.imagePath);
    }

    @Test
    public void licenceRefusedOrUnreachableEndsWithInvalidKey() throws Exception {
        CapturaActivity activity = launch(new Intent().putExtra("chave", "abc"), true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutCaptura).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_overlay).getVisibility());
        RecordedRequest request = services.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/ws/mobile/sdk-licenca", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("key=abc"));

        await(activity::isFinishing);
        assertEquals(CapturaActivity.ERRO_CHAVE_INVALIDA, resultCode(activity));
        assertEquals("Chave inválida", result(activity).getStringExtra("erro"));

        new LicenseCallback(activity).onFailure(null, new IOException("unreachable"));
        assertTrue(result(activity).getStringExtra("erro").contains("verifique a internet"));
    }

    @Test
    public void acceptedLicenceShowsCaptureLayout() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutCaptura).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void exitControlAndBackCancel() throws Exception {
        CapturaActivity activity = behindLicence(new Intent(), true);
        activity.findViewById(R.id.sairImg).performClick();
        assertEquals(CapturaActivity.ERRO_USUARIO_CANCELOU, resultCode(activity));
        assertEquals("Usuário cancelou a ação", result(activity).getStringExtra("erro"));

        // The result is reset first, so that the back press has to set the cancel code itself
        // instead of leaving the exit click's code in place.
        activity.setResult(0);
        activity.onBackPressed();
        assertEquals(CapturaActivity.ERRO_USUARIO_CANCELOU, resultCode(activity));
    }
}
