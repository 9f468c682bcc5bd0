// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.exceptions;

/** A failed Layer operation (the service said no, or could not be reached). */
public class LayerException extends RuntimeException {
    public LayerException(String message) {
        super(message);
    }

    public LayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
