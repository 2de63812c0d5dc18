package com.milavia.sdk.base.exceptions;

/**
 * A request that failed: its HTTP status, or -1 when no answer came.
 */
public class FunHttpException extends Exception {
    private final int httpCode;

    public FunHttpException(int httpCode, String message) {
        super(message);
        this.httpCode = httpCode;
    }

    public int httpCode() {
        return httpCode;
    }
}
