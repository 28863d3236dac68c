/* Stand-in for Play Integrity's StandardIntegrityErrorCode: the codes that are used here. */
package com.google.android.play.core.integrity.model;

public final class StandardIntegrityErrorCode {
    public static final int API_NOT_AVAILABLE = -1;
    public static final int PLAY_STORE_NOT_FOUND = -2;
    public static final int PLAY_SERVICES_NOT_FOUND = -6;
    public static final int CLOUD_PROJECT_NUMBER_IS_INVALID = -16;
    public static final int REQUEST_HASH_TOO_LONG = -17;

    private StandardIntegrityErrorCode() {}
}
