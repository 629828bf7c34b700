// Stand-in for ML Kit (com.google.mlkit), whose detector is native Android code that cannot run on
// the JVM: only the members this library calls. See README.md, "Stand-ins".
package com.google.mlkit.vision.objects;

import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the document as the box of the pixels whose luminance stands out from the image's
 * background (the mean luminance of its border), in the upright image's coordinates.
 */
public class ObjectDetector {

    private static final int CONTRAST = 48;

    public Task<List<DetectedObject>> process(InputImage image) {
        // The detection runs on the main thread here, whereas ML Kit detects off it and only
        // delivers results there.
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> detect(image));
    }

    public void close() {
        // holds nothing to release
    }

    private static List<DetectedObject> detect(InputImage image) {
        int width;
        int height;
        int[] luminance;
        if (image.bitmap != null) {
            width = image.bitmap.getWidth();
            height = image.bitmap.getHeight();
            luminance = new int[width * height];
            image.bitmap.getPixels(luminance, 0, width, 0, 0, width, height);
            for (int i = 0; i < luminance.length; i++) {
                int c = luminance[i];
                luminance[i] = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
            }
        } else {
            // Only the first plane is read, as luminance, so a camera Image must be YUV; ML Kit
            // also takes JPEG.
            Image.Plane plane = image.mediaImage.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            width = image.mediaImage.getWidth();
            height = image.mediaImage.getHeight();
            luminance = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    luminance[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xFF;
                }
            }
        }

        long border = 0;
        for (int x = 0; x < width; x++) {
            border += luminance[x] + luminance[(height - 1) * width + x];
        }
        for (int y = 0; y < height; y++) {
            border += luminance[y * width] + luminance[y * width + width - 1];
        }
        int background = (int) (border / (2L * (width + height)));

        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(luminance[y * width + x] - background) > CONTRAST) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        List<DetectedObject> objects = new ArrayList<>();
        if (right < 0) {
            return objects;
        }
        // The box turned as the image must turn (clockwise) to stand upright
        switch (image.rotationDegrees) {
            case 90:
                objects.add(new DetectedObject(new Rect(height - bottom, left, height - top, right)));
                break;
            case 180:
                objects.add(new DetectedObject(new Rect(width - right, height - bottom, width - left, height - top)));
                break;
            case 270:
                objects.add(new DetectedObject(new Rect(top, width - right, bottom, width - left)));
                break;
            default:
                objects.add(new DetectedObject(new Rect(left, top, right, bottom)));
        }
        return objects;
    }
}
