/*
 * Obtains Play Integrity standard tokens in two steps. prepare warms up a token provider for a
 * cloud project and stores it in shared volatile fields, and request uses that stored provider
 * with a request hash. Both report through BridgeCallback. Every failure goes through fail, which
 * derives the status from the Integrity error code and clears the provider when it is reported
 * invalid, so a new prepare is needed.
 */
package com.lorlarix.security;

import android.content.Context;
import android.util.Log;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;
import com.unity3d.player.UnityPlayer;

/**
 * Play Integrity Standard 토큰 발급.
 *
 * <p>먼저 {@link #prepare}로 provider를 준비한 뒤 {@link #request}로 토큰을 요청한다.
 * 실패 시 Integrity 오류 코드를 그대로 콜백에 싣는다.
 */
public final class PlayIntegrityBridge {
    private static final String TAG = "!Unity! !LorlarixSecurity!";

    /** prepared provider가 무효 — 다시 준비해야 한다. */
    private static final int PROVIDER_INVALID = -19;

    /** StandardIntegrityException이 아닌 예외에 쓰는 코드. */
    private static final int INTERNAL_ERROR = -100;

    /**
     * Written by prepare's success listener and cleared by fail; null makes request answer "not
     * prepared" at once.
     */
    private static volatile StandardIntegrityManager.StandardIntegrityTokenProvider provider;
    private static volatile long preparedCloudProjectNumber;

    private PlayIntegrityBridge() {}

    public static boolean isPrepared() {
        return provider != null;
    }

    public static void prepare(long cloudProjectNumber, BridgeCallback callback) {
        try {
            // With no current activity, the resulting exception is caught below and reported with
            // INTERNAL_ERROR.
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            StandardIntegrityManager manager = IntegrityManagerFactory.createStandard(context);

            manager.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest
                    .builder().setCloudProjectNumber(cloudProjectNumber).build())
                    .addOnSuccessListener(preparedProvider -> {
                        provider = preparedProvider;
                        preparedCloudProjectNumber = cloudProjectNumber;
                        Log.d(TAG, "Play Integrity prepared (project " + cloudProjectNumber + ")");
                        callback.onResult(BridgeCallback.SUCCESS, 0, "", null);
                    })
                    .addOnFailureListener(error -> fail("prepare", error, callback));
        } catch (Throwable error) {
            fail("prepare", error, callback);
        }
    }

    public static void request(String requestHash, BridgeCallback callback) {
        // Read once into a local, so a concurrent clear in fail cannot make it null between the
        // check and the call.
        StandardIntegrityManager.StandardIntegrityTokenProvider current = provider;

        if (current == null) {
            // Uses the same code as an invalidated provider, so a never-prepared provider and an
            // invalid one are handled the same way: prepare again.
            callback.onResult(BridgeCallback.FAILED, PROVIDER_INVALID, "", "not prepared");

            return;
        }

        try {
            current.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                    .setRequestHash(requestHash).build())
                    .addOnSuccessListener(tokenResponse -> callback.onResult(BridgeCallback.SUCCESS, 0,
                            tokenResponse.token(), null))
                    .addOnFailureListener(error -> fail("request", error, callback));
        } catch (Throwable error) {
            fail("request", error, callback);
        }
    }

    /** 마지막으로 준비에 성공한 클라우드 프로젝트 번호. */
    public static long getPreparedCloudProjectNumber() {
        // Not reset when the provider is cleared, so it can stay nonzero while isPrepared is
        // false; it is 0 before the first successful prepare.
        return preparedCloudProjectNumber;
    }

    private static void fail(String operation, Throwable error, BridgeCallback callback) {
        // Example: a StandardIntegrityException with code -19 clears provider and is reported as
        // FAILED with errorCode -19. A plain RuntimeException gets -100 and is also reported as
        // FAILED.
        int code = (error instanceof StandardIntegrityException)
                ? ((StandardIntegrityException) error).getErrorCode()
                : INTERNAL_ERROR;

        if (code == PROVIDER_INVALID) {
            provider = null; // 무효 — 다시 준비하도록 비운다.
        }

        Log.w(TAG, "Play Integrity " + operation + " failed: code=" + code + " " + error);
        callback.onResult(toStatus(code), code, "", String.valueOf(error));
    }

    /**
     * Only the three codes for missing Play services, a missing Play Store or an unavailable API
     * become NOT_SUPPORTED; every other code, including INTERNAL_ERROR, becomes FAILED.
     */
    private static int toStatus(int code) {
        return (code == StandardIntegrityErrorCode.PLAY_SERVICES_NOT_FOUND
                || code == StandardIntegrityErrorCode.PLAY_STORE_NOT_FOUND
                || code == StandardIntegrityErrorCode.API_NOT_AVAILABLE)
                ? BridgeCallback.NOT_SUPPORTED
                : BridgeCallback.FAILED;
    }
}
