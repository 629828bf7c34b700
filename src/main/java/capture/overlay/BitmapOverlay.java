/*
 * A graphic that draws its bitmap on the overlay canvas, mapped through the overlay's
 * transformationMatrix and using no Paint.
 */
package capture.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import br.com.evladex.sdk.captura.vision.GraphicOverlay;

public class BitmapOverlay extends GraphicOverlay.Graphic {

    public final Bitmap bitmap;

    public BitmapOverlay(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, overlay.transformationMatrix, null);
    }
}
