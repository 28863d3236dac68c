/* Stand-in for Play Integrity's StandardIntegrityException. */
package com.google.android.play.core.integrity;

public class StandardIntegrityException extends Exception {
    private final int errorCode;

    StandardIntegrityException(int errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
