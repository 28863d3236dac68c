/*
 * Runs WebAuthn passkey registration and sign-in through the androidx Credential Manager. It
 * passes the caller's request JSON through unchanged and returns the response JSON. Each call
 * checks the API level, then switches to the activity's UI thread to start the request, and
 * Credential Manager reports back on a shared single-thread executor. Two mappers turn library
 * exceptions into this class's own status numbers, and the error text joins the exception type
 * with its message.
 */
package com.lorlarix.security;

import android.app.Activity;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Credential Manager 기반 Passkey(WebAuthn) 등록·인증.
 *
 * <p>요청/응답은 <b>WebAuthn 표준 JSON</b>을 그대로 주고받는다 — 구조 변환을 여기서 하지 않는다.
 * 결과 콜백은 전용 단일 스레드 Executor에서 호출된다. 실패 정보는
 * {@code "ERROR_TYPE: message"} 형식의 한 문자열로 전달한다.
 */
public final class PasskeyBridge {
    private static final String TAG = "!Unity! !LorlarixSecurity!";
    /**
     * These status numbers belong to this class and differ from BridgeCallback's: here 1 means
     * CANCELED, while there it means NOT_SUPPORTED. They must be read according to the Callback
     * they arrive through.
     */
    private static final int SUCCESS = 0;
    private static final int CANCELED = 1;
    private static final int NOT_SUPPORTED = 2;
    private static final int FAILED = 4;
    /** 이미 등록됨. */
    private static final int ALREADY_REGISTERED = 6;
    /** 사용 가능한 Passkey가 없음. */
    private static final int NO_CREDENTIAL = 7;
    /**
     * Shared by register and authenticate, so their library results are delivered one at a time on
     * the same thread.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private PasskeyBridge() {}

    /**
     * Only the SDK level is checked; a missing or misconfigured credential provider shows up later
     * as NOT_SUPPORTED from the error mappers.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** @param requestJson WebAuthn PublicKeyCredentialCreationOptions(JSON) */
    public static void register(Activity activity, String requestJson, Callback callback) {
        // This early result is delivered synchronously on the caller's thread, unlike the library
        // results.
        if (!isSupported()) {
            callback.onResult(NOT_SUPPORTED, null, "Android 9 (API 28) 이상이 필요합니다.");

            return;
        }

        // The request is started on the UI thread with the activity as context. Exceptions thrown
        // while starting it are reported as FAILED from the UI thread, not from EXECUTOR.
        activity.runOnUiThread(() -> {
            try {
                CredentialManager manager = CredentialManager.create(activity);

                // A new CancellationSignal is created and not kept, so nothing here can cancel the
                // request once it has started.
                manager.createCredentialAsync(activity,
                        new CreatePublicKeyCredentialRequest(requestJson),
                        new CancellationSignal(), EXECUTOR,
                        new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                            @Override
                            public void onResult(CreateCredentialResponse response) {
                                // Any other CreateCredentialResponse type is reported as FAILED
                                // with its class name.
                                if (response instanceof CreatePublicKeyCredentialResponse) {
                                    String json =
                                            ((CreatePublicKeyCredentialResponse) response).getRegistrationResponseJson();
                                    callback.onResult(SUCCESS, json, null);
                                } else {
                                    callback.onResult(FAILED, null,
                                            "Unexpected response: " + response.getClass().getName());
                                }
                            }

                            @Override
                            public void onError(CreateCredentialException exception) {
                                Log.w(TAG, "createCredential failed: " + exception.getType()
                                        + " " + exception.getMessage());
                                // The error string is the exception type, a colon and a space,
                                // then the message; the status comes from mapCreateError.
                                callback.onResult(mapCreateError(exception), null,
                                        exception.getType() + ": " + exception.getMessage());
                            }
                        });
            } catch (Throwable error) {
                Log.e(TAG, "register error", error);
                callback.onResult(FAILED, null, error.toString());
            }
        });
    }

    /**
     * @param requestJson WebAuthn PublicKeyCredentialRequestOptions(JSON)
     * @param preferImmediatelyAvailable true면 이 기기에서 바로 사용할 수 있는 Passkey만 시도한다.
     */
    public static void authenticate(Activity activity, String requestJson, boolean preferImmediatelyAvailable,
                                    Callback callback) {
        if (!isSupported()) {
            callback.onResult(NOT_SUPPORTED, null, "Android 9 (API 28) 이상이 필요합니다.");

            return;
        }

        activity.runOnUiThread(() -> {
            try {
                CredentialManager manager = CredentialManager.create(activity);
                // The request JSON is wrapped as the only credential option, so only passkeys are
                // requested.
                GetPublicKeyCredentialOption option = new GetPublicKeyCredentialOption(requestJson);
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(option)
                        .setPreferImmediatelyAvailableCredentials(preferImmediatelyAvailable)
                        .build();

                manager.getCredentialAsync(activity, request, new CancellationSignal(), EXECUTOR,
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse response) {
                                Credential credential = response.getCredential();

                                // A credential of any other type is reported as FAILED with its
                                // type string.
                                if (credential instanceof PublicKeyCredential) {
                                    String json = ((PublicKeyCredential) credential)
                                            .getAuthenticationResponseJson();
                                    callback.onResult(SUCCESS, json, null);
                                } else {
                                    callback.onResult(FAILED, null,
                                            "Unexpected credential: " + credential.getType());
                                }
                            }

                            @Override
                            public void onError(GetCredentialException exception) {
                                Log.w(TAG, "getCredential failed: " + exception.getType()
                                        + " " + exception.getMessage());
                                callback.onResult(mapGetError(exception), null,
                                        exception.getType() + ": " + exception.getMessage());
                            }
                        });
            } catch (Throwable error) {
                Log.e(TAG, "authenticate error", error);
                callback.onResult(FAILED, null, error.toString());
            }
        });
    }

    /**
     * Order decides overlaps: provider setup and unsupported errors are checked first, then user
     * cancellation, then the WebAuthn DOM error name in the type string. For example, a type
     * containing INVALID_STATE_ERROR, raised when an excluded credential already exists, gives
     * ALREADY_REGISTERED. A null type becomes empty and falls through to FAILED.
     */
    private static int mapCreateError(CreateCredentialException e) {
        if (e instanceof CreateCredentialProviderConfigurationException
                || e instanceof CreateCredentialUnsupportedException) {
            return NOT_SUPPORTED;
        }

        if (e instanceof CreateCredentialCancellationException) {
            return CANCELED;
        }

        String type = e.getType() != null ? e.getType() : "";

        // WebAuthn DOM 오류 이름이 담긴 타입 문자열로 분류한다.
        if (type.contains("INVALID_STATE_ERROR")) {
            return ALREADY_REGISTERED;
        }

        // NotAllowedError covers a declined or timed-out prompt in WebAuthn, so it is reported the
        // same as a cancel.
        if (type.contains("NOT_ALLOWED_ERROR")) {
            return CANCELED;
        }

        return FAILED;
    }

    /**
     * Checks in a different order: cancellation first, then no matching passkey as NO_CREDENTIAL,
     * then provider problems, then NOT_ALLOWED_ERROR in the type. Sign-in has no
     * ALREADY_REGISTERED case.
     */
    private static int mapGetError(GetCredentialException e) {
        if (e instanceof GetCredentialCancellationException) {
            return CANCELED;
        }

        if (e instanceof NoCredentialException) {
            return NO_CREDENTIAL;
        }

        if (e instanceof GetCredentialProviderConfigurationException
                || e instanceof GetCredentialUnsupportedException) {
            return NOT_SUPPORTED;
        }

        String type = e.getType() != null ? e.getType() : "";

        if (type.contains("NOT_ALLOWED_ERROR")) {
            return CANCELED;
        }

        return FAILED;
    }

    /**
     * Implemented by the caller. result carries JSON only when status is SUCCESS, and error is
     * null in that case.
     */
    public interface Callback {
        /**
         * @param status     결과 상수(SUCCESS, CANCELED, NOT_SUPPORTED, FAILED, ALREADY_REGISTERED, NO_CREDENTIAL).
         * @param result     응답 JSON(성공 시). 실패 시 null.
         * @param error      실패 시 {@code "ERROR_TYPE: message"} 형식의 설명.
         */
        void onResult(int status, String result, String error);
    }
}
