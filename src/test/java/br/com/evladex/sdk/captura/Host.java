package br.com.evladex.sdk.captura;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;

import br.com.evladex.sdk.captura.stubs.StandInCamera;
import br.com.evladex.sdk.captura.stubs.StandInServices;

import capture.detection.LicenseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts CapturaActivity as a host app does, with the stand-in camera and services. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    static MockWebServer services;
    static ActivityController<CapturaActivity> controller;
    /**
     * Every activity launched stays reachable: CameraX fails a capture that the stand-in device left
     * pending on the camera side when the camera's objects are collected, maybe in a later test, and
     * hands that to the activity's cameraExecutor, which a collected activity would have shut down.
     */
    static final List<CapturaActivity> launched = new ArrayList<>();

    static CapturaActivity launch(Intent extras, boolean flashUnit) throws Exception {
        services = StandInServices.start();
        while (services.takeRequest(1, TimeUnit.MILLISECONDS) != null) {
            // requests of an earlier launch
        }
        // This also clears the card left by an earlier test.
        StandInCamera.install(RuntimeEnvironment.getApplication(), flashUnit);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapturaActivity.class).putExtras(extras);
        // setup takes the activity through create, start and resume to visible.
        controller = Robolectric.buildActivity(CapturaActivity.class, intent).setup();
        launched.add(controller.get());
        return controller.get();
    }

    /** Launches with a key, waits for the licence answer, then hands LicenseCallback the accepted answer itself. */
    static CapturaActivity behindLicence(Intent extras, boolean flashUnit) throws Exception {
        CapturaActivity activity = launch(extras.putExtra("chave", "chave-de-teste"), flashUnit);
        await(activity::isFinishing);
        // OkHttp's Response.Builder requires a request; this URL is never contacted.
        Request request = new Request.Builder().url("https://www.docscan.example/ws/mobile/sdk-licenca").build();
        new LicenseCallback(activity).onResponse(null, new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create("{\"res\":{}}", MediaType.get("application/json"))).build());
        // CameraX binds asynchronously after the licence is accepted.
        await(() -> activity.camera != null && activity.imageAnalysis != null);
        return activity;
    }

    static int resultCode(CapturaActivity activity) {
        return shadowOf(activity).getResultCode();
    }

    static Intent result(CapturaActivity activity) {
        return shadowOf(activity).getResultIntent();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round because
        // callbacks are posted there. The final assert turns a timeout into a failure.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @After
    public void stopCamera() throws Exception {
        // CameraX is released between tests so the next launch binds to the newly installed
        // camera.
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync().get();
    }
}
