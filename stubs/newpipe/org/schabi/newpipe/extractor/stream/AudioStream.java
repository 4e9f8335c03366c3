/*
 * Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which the package
 * registries here do not serve. It holds only what SatmidTrailerResolver calls, written from those
 * calls; it is not the library.
 */
package org.schabi.newpipe.extractor.stream;

/** An audio-only stream. */
public final class AudioStream extends Stream {
    public AudioStream(String content, DeliveryMethod deliveryMethod) {
        super(content, deliveryMethod);
    }
}
