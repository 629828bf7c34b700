/*
 * Keeps the upright camera image's size and mirroring and turns them into transformationMatrix.
 * The matrix is rebuilt whenever the source info or the view's size changes, so the Graphic
 * subclasses drawn on this overlay can map image coordinates onto the screen.
 */
package br.com.evladex.sdk.captura.vision;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view over the camera preview. transformationMatrix maps the upright image's coordinates to
 * this view's, scaled to fill it and centred, as the preview shows the image.
 */
public class GraphicOverlay extends View {

    public final Matrix transformationMatrix = new Matrix();
    public int imageWidth;
    public int imageHeight;
    public boolean isImageFlipped;

    public abstract static class Graphic {

        public final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.isImageFlipped = isFlipped;
        // The matrix is rebuilt before the redraw is requested, so the next draw already uses it;
        // postInvalidate allows this to be called off the main thread.
        updateTransformation();
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        updateTransformation();
    }

    private void updateTransformation() {
        transformationMatrix.reset();
        if (imageWidth == 0 || imageHeight == 0) {
            return;
        }
        // The larger ratio makes the image cover the whole view and crops the other axis: a 240 x
        // 320 image in a 320 x 480 view gives max(1.33, 1.5) = 1.5, so 360 x 480, and the
        // translation below is (320 - 360) / 2 = -20 px, hiding a 20 px strip on each side.
        float scale = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        transformationMatrix.setScale(scale, scale);
        transformationMatrix.postTranslate((getWidth() - imageWidth * scale) / 2f, (getHeight() - imageHeight * scale) / 2f);
        if (isImageFlipped) {
            // The image is mirrored about the view's centre after it is centred, so a mirrored
            // image stays centred.
            transformationMatrix.postScale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
    }
}
