// Stand-in for ML Kit (com.google.mlkit), whose detector is native Android code that cannot run on
// the JVM: only the members this library calls. See README.md, "Stand-ins".
package com.google.mlkit.vision.objects;

import android.graphics.Rect;

public class DetectedObject {

    private final Rect boundingBox;

    public DetectedObject(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
