/*
 * Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which the package
 * registries here do not serve. It holds only what SatmidTrailerResolver calls, written from those
 * calls; it is not the library.
 */
package org.schabi.newpipe.extractor.stream;

/** How a stream is delivered; a plain HTTP file is the only kind read here. */
public enum DeliveryMethod {
    PROGRESSIVE_HTTP
}
