// Stand-in for ML Kit (com.google.mlkit), whose detector is native Android code that cannot run on
// the JVM: only the members this library calls. See README.md, "Stand-ins".
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

/** A picture to detect in, from a Bitmap or a camera Image, with the rotation that makes it upright. */
public class InputImage {

    public final Bitmap bitmap;
    public final Image mediaImage;
    public final int rotationDegrees;

    private InputImage(Bitmap bitmap, Image mediaImage, int rotationDegrees) {
        this.bitmap = bitmap;
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Takes any rotation; ML Kit accepts only 0, 90, 180 or 270.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, rotationDegrees);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(null, image, rotationDegrees);
    }
}
