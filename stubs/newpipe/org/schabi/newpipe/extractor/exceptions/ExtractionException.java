/*
 * Stand-in for the NewPipe Extractor library (org.schabi.newpipe.extractor), which the package
 * registries here do not serve. It holds only what SatmidTrailerResolver calls, written from those
 * calls; it is not the library.
 */
package org.schabi.newpipe.extractor.exceptions;

/** A page was fetched but its streams could not be read. */
public class ExtractionException extends Exception {
    public ExtractionException(String message) {
        super(message);
    }
}
