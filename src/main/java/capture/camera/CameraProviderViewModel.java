/*
 * Fetches the CameraX process camera provider once and hands it out as LiveData. The first call to
 * getCameraProvider creates the LiveData and starts the asynchronous lookup. Later calls return
 * that same LiveData without starting another lookup. Observers get the provider once the lookup
 * finishes.
 */
package capture.camera;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public final class CameraProviderViewModel extends AndroidViewModel {

    public MutableLiveData<ProcessCameraProvider> cameraProvider;

    public CameraProviderViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getCameraProvider() {
        if (cameraProvider == null) {
            cameraProvider = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                    ProcessCameraProvider.getInstance(getApplication());

            cameraProviderFuture.addListener(() -> {
                try {
                    // setValue is allowed here because the listener runs on the application's main
                    // executor.
                    cameraProvider.setValue(cameraProviderFuture.get());
                } catch (ExecutionException | InterruptedException e) {
                    // On failure the LiveData keeps no value, so observers are never notified.
                    Log.e("CameraXViewModel", "Unhandled exception", e);
                }
            }, ContextCompat.getMainExecutor(getApplication()));
        }
        return cameraProvider;
    }
}
