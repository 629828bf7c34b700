// Stand-in for ML Kit (com.google.mlkit), whose detector is native Android code that cannot run on
// the JVM: only the members this library calls. See README.md, "Stand-ins".
package com.google.mlkit.vision.objects.defaults;

/** The stand-in detector works the same in both modes, and does not classify. */
public class ObjectDetectorOptions {

    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    public static class Builder {

        public Builder setDetectorMode(int detectorMode) {
            return this;
        }

        public Builder enableClassification() {
            return this;
        }

        public ObjectDetectorOptions build() {
            return new ObjectDetectorOptions();
        }
    }
}
