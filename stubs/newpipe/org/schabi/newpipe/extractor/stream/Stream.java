/*
 * Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which the package
 * registries here do not serve. It holds only what SatmidTrailerResolver calls, written from those
 * calls; it is not the library.
 */
package org.schabi.newpipe.extractor.stream;

/** One stream of a video page: its address and how it is delivered. */
public abstract class Stream {
    private final String content;
    private final DeliveryMethod deliveryMethod;

    protected Stream(String content, DeliveryMethod deliveryMethod) {
        this.content = content;
        this.deliveryMethod = deliveryMethod;
    }

    /** The stream's address. */
    public String getContent() {
        return content;
    }

    /** Every stream read here carries a direct address. */
    public boolean isUrl() {
        return true;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }
}
