/*
 * Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which the package
 * registries here do not serve. It holds only what SatmidTrailerResolver calls, written from those
 * calls; it is not the library.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

/** Performs the HTTP requests of the extractor; the app supplies it through NewPipe.init. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
