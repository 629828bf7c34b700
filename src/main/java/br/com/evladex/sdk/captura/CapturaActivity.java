/*
 * Runs a document-capture screen that reads a key and two flags from the launching intent, shows a
 * back-camera preview and posts the key to a licence service whose reply goes to LicenseCallback.
 * When the CameraX provider arrives, startCamera binds preview and still capture, then
 * bindImageAnalysis binds a frame analyzer that feeds an ObjectDetectorProcessor, which reports
 * back through onObjectsDetected. That method checks the first box's width against the upright
 * image width and, after three seconds in range with no interruption, saves a photo to imagePath.
 * The static uploadDocument and returnCapturedResult take the activity so callbacks can drive
 * upload and the final result; captureState, handler, imagePath, documentType and score are the
 * state they share.
 */
package br.com.evladex.sdk.captura;

import capture.detection.DocumentUploadCallback;
import capture.detection.LicenseCallback;
import capture.detection.ObjectDetectorProcessor;
import capture.detection.PhotoSavedCallback;
import capture.camera.CameraProviderViewModel;
import capture.overlay.ImageProcessor;
import capture.overlay.VisionImageProcessor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import br.com.evladex.sdk.captura.vision.GraphicOverlay;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.objects.DetectedObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CapturaActivity extends AppCompatActivity implements ObjectDetectorProcessor.DetectionResultListener {

    @Keep public static final int ERRO_CHAVE_INVALIDA = 101;
    @Keep public static final int ERRO_USUARIO_CANCELOU = 102;
    @Keep public static final int ERRO_CAPTURAR_IAMGEM = 103;
    @Keep public static final int SUCESSO_CAPTURA_IMAGEM = 110;

    public static final boolean DEBUG = false;
    /**
     * Single-thread executor that receives the takePicture callback; onDestroy casts it to
     * ExecutorService, so it must keep holding an executor of that type.
     */
    public Executor cameraExecutor = Executors.newSingleThreadExecutor();

    // Used to bind the lifecycle of cameras to the lifecycle owner
    @Nullable public ProcessCameraProvider cameraProvider;
    @Nullable public Preview preview;
    @Nullable public ImageCapture imageCapture;
    @Nullable public ImageAnalysis imageAnalysis;
    public PreviewView previewView;
    public GraphicOverlay graphicOverlay;
    @Nullable public ImageProcessor imageProcessor;
    /**
     * Set true on every analysis bind so the first frame afterwards tells the overlay the image
     * size; later frames skip that step.
     */
    public boolean sizeUpdatePending;
    public CameraSelector cameraSelector;
    public Camera camera;


    /**
     * Requested analysis resolution in portrait order, width 720 by height 1280.
     */
    public int targetWidth = 720;
    public int targetHeight = 1280;

    public int lensFacing = CameraSelector.LENS_FACING_BACK;
    public ImageView torchButton;
    public boolean torchOn = false;
    public ImageView exitButton;

    /**
     * Accepted band for box width divided by overlay image width; onObjectsDetected compares
     * against both ends.
     */
    public float minDocRatio = 0.45f;
    public float maxDocRatio = 0.55f;
    /**
     * Detection runs only while this is 1; the capture timer sets it to 2 and nothing in this
     * class sets it back.
     */
    public int captureState = 1;

    /**
     * Both flags default to true and are overwritten from the extras when present.
     */
    public boolean validateDocument = true;
    public boolean cropDocument = true;

    /**
     * Set in onCreate to doc.jpg inside the app files directory; each capture deletes and rewrites
     * it.
     */
    public String imagePath = null;
    /**
     * documentType and score are only read by returnCapturedResult; this class does not assign
     * them.
     */
    public String documentType = null;
    public String score = null;

    /**
     * Non-null means a capture timer is pending; every cancel path clears its callbacks and nulls
     * it so the next in-range frame can start a fresh three-second wait.
     */
    public Handler handler = null;

    public String licenseKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captura);
        // With no extras licenseKey stays null and the check below finishes the activity.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            licenseKey = extras.getString("chave");
            cropDocument = extras.getBoolean("cropDocumento",true);
            validateDocument = extras.getBoolean("validaDocumento",true);
        }

        // Returning here skips all view and camera setup, so nothing else in onCreate runs for a
        // missing or empty key.
        if (licenseKey == null || licenseKey.isEmpty()) {
            finishWithError(ERRO_CHAVE_INVALIDA, "Chave e/ou arquivo inválido ou não fornecido");
            return;
        }

        this.imagePath = getFilesDir()+"/doc.jpg";
        this.cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        previewView = findViewById(R.id.preview_view);
        graphicOverlay = findViewById(R.id.graphic_overlay);

        torchButton = findViewById(R.id.torchImg);
        exitButton = findViewById(R.id.sairImg);

        TextView textoDescricao = findViewById(R.id.textoDescricao);
        textoDescricao.setText(R.string.captura_estado_aguardando_documento);

        // Tap-to-focus on the touched preview point; returning false leaves the event unconsumed.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && camera != null) {
                    MeteringPoint point = previewView.getMeteringPointFactory()
                        .createPoint(event.getX(), event.getY());
                    FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                    camera.getCameraControl().startFocusAndMetering(action);
                }
                return false;
            }
        });

        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // camera stays null until startCamera binds, so taps before that do nothing.
                if (camera == null) {
                    return;
                }
                torchOn = !torchOn;
                camera.getCameraControl().enableTorch(torchOn);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithError(ERRO_USUARIO_CANCELOU, "Usuário cancelou a ação");
            }
        });

        // The provider arrives asynchronously through LiveData; each emission stores it and
        // rebinds the camera.
        CameraProviderViewModel viewModel =
            new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(CameraProviderViewModel.class);
        viewModel.getCameraProvider().observe(
            this,
            processCameraProvider -> {
                this.cameraProvider = processCameraProvider;
                startCamera();
            });

        // The licence form is enqueued asynchronously and its reply handled by LicenseCallback;
        // this catch only covers exceptions thrown while building or enqueuing, since OkHttp
        // reports network failures to the callback.
        try {
            new OkHttpClient().newCall(new Request.Builder().post(
                    new FormBody.Builder()
                        .add("key", this.licenseKey)
                        .add("version", "1")
                        .add("api_level", Build.VERSION.SDK)
                        .add("model", "android")
                        .add("os", "android").build()).url("https://www.docscan.example/ws/mobile/sdk-licenca").build())
                .enqueue(new LicenseCallback(this));
        } catch (Exception e) {
            finishWithError(ERRO_CHAVE_INVALIDA, "Erro ao iniciar a aplicação, verifique a internet e tente novamente");
        }
    }

    /**
     * Called by the provider observer and by onResume; before the provider exists only
     * bindImageAnalysis runs, and it returns at once. unbindAll drops earlier preview, capture and
     * analysis so they can be rebuilt fresh.
     */
    public final void startCamera() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();

            if (this.preview != null) {
                cameraProvider.unbind(this.preview);
            }

            float density = getResources().getDisplayMetrics().density;

            this.preview = new Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build();
            this.preview.setSurfaceProvider(previewView.getSurfaceProvider());

            this.imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .build();

            // Preview and still capture share one binding; analysis is bound separately with the
            // same selector and lifecycle owner.
            this.camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);

            // Devices without a flash unit lose the torch button entirely.
            if (!camera.getCameraInfo().hasFlashUnit()) {
                torchButton = findViewById(R.id.torchImg);
                torchButton.setVisibility(View.GONE);
            }
        }

        bindImageAnalysis();
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    /**
     * The detector is stopped here; onResume calls startCamera, which builds a new one through
     * bindImageAnalysis.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (imageProcessor != null) {
            ((ObjectDetectorProcessor) imageProcessor).stop();
        }
        // A pending capture timer is cancelled too; detection starts a new one after resume.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageProcessor != null) {
            ((ObjectDetectorProcessor) imageProcessor).stop();
        }
        ((ExecutorService) cameraExecutor).shutdown();
    }

    /**
     * Back counts as a cancel, giving the same result as the exit button.
     */
    @Override
    public void onBackPressed() {
        finishWithError(ERRO_USUARIO_CANCELOU, "Usuário cancelou a ação");
    }

    /**
     * The error constant itself becomes the result code, with the message under the extra "erro".
     */
    public final void finishWithError(int code, String erro) {

        Intent intent = new Intent();
        intent.putExtra("erro", erro);
        setResult(code, intent);
        finish();
    }

    /**
     * Replaces any previous analysis use case and detector. If the detector cannot be built, a
     * toast is shown and no analyzer is bound, so detection stops until the next bind.
     */
    public final void bindImageAnalysis() {
        if (cameraProvider == null) {
            return;
        }
        if (imageAnalysis != null) {
            cameraProvider.unbind(imageAnalysis);
        }
        if (imageProcessor != null) {
            ((ObjectDetectorProcessor) imageProcessor).stop();
        }
        try {
            imageProcessor = new ObjectDetectorProcessor(this);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                "Can not create image processor: " + e.getLocalizedMessage(),
                Toast.LENGTH_LONG).show();
            return;
        }

        // KEEP_ONLY_LATEST drops frames while one is being analysed; the analyzer runs on the main
        // executor, so it may touch views directly.
        imageAnalysis = new ImageAnalysis.Builder()
            .setTargetResolution(new Size(this.targetWidth, this.targetHeight))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();
        sizeUpdatePending = true;
        imageAnalysis.setAnalyzer(
            ContextCompat.getMainExecutor(this),
            imageProxy -> {
                if (sizeUpdatePending) {
                    boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                    int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                    // At 90 or 270 degrees width and height swap so the overlay gets upright
                    // sizes; a 1280x720 buffer rotated 90 becomes 720 wide and 1280 tall.
                    if (rotationDegrees == 0 || rotationDegrees == 180) {
                        graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
                    } else {
                        graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
                    }
                    sizeUpdatePending = false;
                }

                try {
                    ((VisionImageProcessor) imageProcessor).processImageProxy(imageProxy, graphicOverlay);
                } catch (MlKitException e) {
                    Log.e("CapturaSDK", "Failed to process image. Error: " + e.getLocalizedMessage());
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        cameraProvider.bindToLifecycle(this,  cameraSelector, imageAnalysis);
    }

    /**
     * Called with each frame's detections; the marker is reset to white first and only the first
     * object is measured.
     */
    @Override
    public void onObjectsDetected(List<DetectedObject> objects) {

        TextView textoDescricao = findViewById(R.id.textoDescricao);
        ImageView docMarker = findViewById(R.id.docFit);

        docMarker.setColorFilter(Color.WHITE);

        // An empty list cancels any pending capture so the document must be found again.
        if (objects.size() == 0) {
            ImageView iconeCaptura = findViewById(R.id.iconeCaptura);
            iconeCaptura.setImageResource(R.drawable.icone_aguardando_documento);
            textoDescricao.setText(R.string.captura_estado_encaixe_documento);
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            return;
        } else if (captureState != 1) // 1 = detectando documento, 2 = capturando foto
        {
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            return;
        }

        Rect boundingBox = objects.get(0).getBoundingBox();
        float docRatio = (float)boundingBox.width()/boundingBox.height();
        float ratio = (float) boundingBox.width() / graphicOverlay.imageWidth;
        Log.d("capturasdk-captura", "docRatio :" + String.format("%.02f", docRatio));
        Log.d("capturasdk-captura", "ratio :" + String.format("%.02f", ratio));

        // Wide boxes (width/height above 1.6) get 0.07 added to the width ratio, which pulls them
        // into range sooner. For example, a 500x300 box has docRatio 1.67; in a 1080 px wide
        // image its ratio of 0.46 becomes 0.53, inside the band.
        if (docRatio > 1.6) {
            ratio += 0.07;
        }

        // The document is accepted only while its box width is between minDocRatio and maxDocRatio
        // of the upright image width. At 1080 px that is about 486 to 594 px. Any frame outside this
        // band cancels the pending capture timer.
        if (ratio < minDocRatio) {
            textoDescricao.setText(R.string.captura_estado_aproxime_documento);
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            ImageView iconeCaptura = findViewById(R.id.iconeCaptura);
            iconeCaptura.setImageResource(R.drawable.icone_aproxime_documento);
        } else if (ratio > maxDocRatio) {
            textoDescricao.setText(R.string.captura_estado_afaste_documento);
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            ImageView iconeCaptura = findViewById(R.id.iconeCaptura);
            iconeCaptura.setImageResource(R.drawable.icone_afaste_documento);
        } else {
            // The timer starts only when none is pending, so consecutive in-range frames do not
            // restart the three seconds.
            if (handler == null) {
                textoDescricao.setText(R.string.captura_estado_aguarde);
                ImageView iconeCaptura = findViewById(R.id.iconeCaptura);
                iconeCaptura.setImageResource(R.drawable.icone_sucesso);

                // new Handler() uses the current thread's looper, here the main one, and runs the
                // capture 3000 ms later.
                this.handler = new Handler();
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Guards against a second capture if a timer fires after capture has
                        // begun.
                        if (captureState != 2) {

                            captureState = 2;

                            FrameLayout paiOverlay = findViewById(R.id.progress_overlay);
                            paiOverlay.setVisibility(View.VISIBLE);

                            try {
                                File photoFile = new File(imagePath);

                                // The old photo is removed first so a failed capture cannot leave
                                // a previous image at imagePath.
                                if (photoFile.exists()) {
                                    photoFile.delete();
                                }
                                ImageCapture.OutputFileOptions outputFileOptions =
                                        new ImageCapture.OutputFileOptions.Builder(photoFile).build();
                                // The photo is written to imagePath and PhotoSavedCallback is
                                // invoked on cameraExecutor, not on the main thread.
                                imageCapture.takePicture(outputFileOptions, cameraExecutor, new PhotoSavedCallback(CapturaActivity.this)
                                );
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }, 3000);
            }

            // Green tint marks an in-range frame; the next out-of-range frame resets it to white
            // at the top of this method.
            docMarker.setColorFilter(Color.parseColor("#8ec46f"));
        }
    }

    /**
     * Posts the saved photo as a JPEG multipart part named "file" with the licence key;
     * DocumentUploadCallback gets the reply, and the catch only covers errors thrown while
     * enqueuing.
     */
    public static void uploadDocument(CapturaActivity activity) {

        File file = new File(activity.imagePath);

        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "doc.jpg", RequestBody.create(MediaType.parse("image/jpeg"), file))
            .addFormDataPart("key", activity.licenseKey)
            .build();

        Request request = new Request.Builder()
            .post(requestBody)
            .url("https://www.docscan.example/ws/mobile/type-document")
            .build();

        try {
            client.newCall(request).enqueue(new DocumentUploadCallback(activity));
        } catch (Exception e) {
            activity.finishWithError(ERRO_CHAVE_INVALIDA, "Erro ao iniciar a aplicação, verifique a internet e tente novamente");
        }
    }

    /**
     * Finishes with SUCCESSO_CAPTURA_IMAGEM and returns the path, type and score as the extras
     * "arquivo", "tipo" and "score".
     */
    public static void returnCapturedResult(CapturaActivity activity) {
        Intent intent = new Intent();
        intent.putExtra("arquivo", activity.imagePath);
        intent.putExtra("tipo", activity.documentType);
        intent.putExtra("score", activity.score);
        activity.setResult(SUCESSO_CAPTURA_IMAGEM, intent);
        activity.finish();
    }
}
