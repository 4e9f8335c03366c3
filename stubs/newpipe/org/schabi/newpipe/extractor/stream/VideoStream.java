/*
 * Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which the package
 * registries here do not serve. It holds only what SatmidTrailerResolver calls, written from those
 * calls; it is not the library.
 */
package org.schabi.newpipe.extractor.stream;

/** A video stream, with or without its own audio, and its height in pixels (0 when unknown). */
public final class VideoStream extends Stream {
    private final int height;

    public VideoStream(String content, DeliveryMethod deliveryMethod, int height) {
        super(content, deliveryMethod);
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
