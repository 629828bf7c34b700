/*
 * An empty interface that declares no methods.
 */
package capture.overlay;

public interface ImageProcessor {
}
