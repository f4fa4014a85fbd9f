/*
 * Checked exception that carries a numeric error code alongside its message.
 */
package com.belribex.template;

public final class MediaException extends Exception {
    public final int errorCode;

    public MediaException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }
}
