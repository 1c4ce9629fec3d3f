/*
 * Immutable carrier of an error kind, a message and its causing exception, handed to an error
 * callback. The exception may be null: Camera2LayoutController passes null when the session fails
 * to configure or the device reports an error code.
 */
package com.talretor.onyxcamera.config;

/**
 * What went wrong, as handed to OnyxConfiguration.ErrorCallback.onError.
 */
public class OnyxError {
    private final OnyxConfiguration.ErrorCallback.Error error;
    private final String errorMessage;
    private final Exception exception;

    public OnyxError(OnyxConfiguration.ErrorCallback.Error error, String errorMessage, Exception exception) {
        this.error = error;
        this.errorMessage = errorMessage;
        this.exception = exception;
    }

    public OnyxConfiguration.ErrorCallback.Error getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }
}
