/*
 * Creates, fingerprints, uses and deletes EC P-256 signing keys in the Android Keystore under two
 * fixed aliases: a long-lived install key and a short-lived one-time attestation key. Key
 * generation and signing are queued on one daemon thread and report through BridgeCallback.
 * Presence checks, key id lookup and deletion run directly on the caller's thread and catch every
 * Throwable. Generation tries StrongBox first, then a challenge-attested key, then (install key
 * only) a key with no challenge, and returns the certificate chain as JSON. The one-time entry is
 * deleted once its chain has been exported.
 */
package com.lorlarix.security;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android Keystore 기반 키 관리 Bridge. 키 생성과 서명은 백그라운드 단일 스레드에서
 * 실행된다.
 */
public final class InstallKeyBridge {
    private static final String TAG = "!Unity! !LorlarixSecurity!";

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String INSTALL_KEY_ALIAS = "lorlarix.security.installkey";
    private static final String ONE_TIME_KEY_ALIAS = "lorlarix.security.attest.onetime";

    /** 전용 단일 데몬 스레드. Keystore 작업을 직렬화한다. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LorlarixSecurityKey");
        // Marked daemon so this worker does not keep the VM from exiting. Because there is a
        // single thread, a sign call queued after createInstallKey runs only after the new key
        // exists.
        thread.setDaemon(true);

        return thread;
    });

    /** Keystore 예외. */
    public static final int ERR_KEYSTORE = 2;
    /** 키가 없음. */
    public static final int ERR_NO_KEY = 1;
    /** 어테스테이션 키 생성 실패. */
    public static final int ERR_ATTESTATION = 3;
    /** 서명 실패. */
    public static final int ERR_SIGN = 4;
    /** 입력 검증 실패(base64 오류, 빈 챌린지) */
    public static final int ERR_INVALID_INPUT = 5;

    private InstallKeyBridge() {}

    public static boolean hasInstallKey() {
        // A fresh KeyStore object is loaded on each call, and any failure, including the load
        // itself, reads as no key.
        try {
            return loadKeyStore().containsAlias(INSTALL_KEY_ALIAS);
        } catch (Throwable error) {
            Log.w(TAG, "hasInstallKey failed: " + error);

            return false;
        }
    }

    /** Install Key의 공개키 지문. 키가 없으면 빈 문자열. */
    public static String getInstallKeyId() {
        try {
            KeyStore keyStore = loadKeyStore();

            // An absent alias, a missing certificate and a lookup error all yield the empty
            // string, so callers cannot tell them apart from the return value.
            if (!keyStore.containsAlias(INSTALL_KEY_ALIAS)) {
                return "";
            }

            Certificate certificate = keyStore.getCertificate(INSTALL_KEY_ALIAS);

            if (certificate == null) {
                return "";
            }

            return keyIdOf(certificate);
        } catch (Throwable error) {
            Log.w(TAG, "getInstallKeyId failed: " + error);

            return "";
        }
    }

    /**
     * 비어 있거나 잘못된 챌린지(base64로 디코드되지 않음, 0바이트 등)는 예외가 아니라
     * {@link #ERR_INVALID_INPUT} 콜백으로 거부한다 — 입력 검증이 Keystore 작업보다 먼저다.
     */
    public static void createInstallKey(String challengeBase64, BridgeCallback callback) {
        // Only queues the work; the callback is later invoked on the key thread, not on the
        // caller's thread.
        executor.execute(() -> generate(INSTALL_KEY_ALIAS, challengeBase64, false, callback));
    }

    /** One-time 어테스테이션. 별도 alias를 쓰므로 Install Key를 덮어쓰지 않으며, 결과 전달 후 엔트리를 삭제한다. */
    public static void createOneTimeAttestation(String challengeBase64, BridgeCallback callback) {
        // Passing deleteAfterExport true also disables the unattested fallback, so this path
        // reports NOT_SUPPORTED with ERR_ATTESTATION when no challenge-bearing key can be made.
        executor.execute(() -> generate(ONE_TIME_KEY_ALIAS, challengeBase64, true, callback));
    }

    public static void sign(String base64Data, BridgeCallback callback) {
        executor.execute(() -> {
            try {
                // Malformed base64 makes Base64.decode throw IllegalArgumentException, which is
                // reported below as ERR_INVALID_INPUT. Unlike generation, zero-length data is not
                // rejected here and is simply signed.
                byte[] data = Base64.decode(base64Data, Base64.NO_WRAP);
                KeyStore keyStore = loadKeyStore();
                // Android Keystore entries are read with a null protection parameter. A missing
                // alias returns null, which fails the instanceof test and is reported as
                // ERR_NO_KEY, as is any entry that is not a private key entry.
                KeyStore.Entry entry = keyStore.getEntry(INSTALL_KEY_ALIAS, null);

                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    callback.onResult(BridgeCallback.FAILED, ERR_NO_KEY, "", "install key not found");

                    return;
                }

                PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                // Uses the SHA-256 digest the key was restricted to in generateKey; the resulting
                // ECDSA signature is returned as NO_WRAP base64.
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(privateKey);
                signature.update(data);
                callback.onResult(BridgeCallback.SUCCESS, 0,
                        Base64.encodeToString(signature.sign(), Base64.NO_WRAP), null);
            } catch (IllegalArgumentException invalidInput) {
                // This catch must stay ahead of the Throwable catch, or bad input would be
                // reported as ERR_SIGN. Any IllegalArgumentException raised by the Keystore also
                // lands here.
                callback.onResult(BridgeCallback.FAILED, ERR_INVALID_INPUT, "", String.valueOf(invalidInput));
            } catch (Throwable error) {
                Log.w(TAG, "sign failed: " + error);
                callback.onResult(BridgeCallback.FAILED, ERR_SIGN, "", String.valueOf(error));
            }
        });
    }

    /**
     * Runs synchronously outside the key thread, so it is not ordered with queued createInstallKey
     * or sign jobs.
     */
    public static void deleteInstallKey() {
        try {
            KeyStore keyStore = loadKeyStore();

            if (keyStore.containsAlias(INSTALL_KEY_ALIAS)) {
                keyStore.deleteEntry(INSTALL_KEY_ALIAS);
            }
        } catch (Throwable error) {
            Log.w(TAG, "deleteInstallKey failed: " + error);
        }
    }

    /**
     * Validates the challenge, clears the old entry, then tries key generation from strongest to
     * weakest. Here hardwareBacked means a key carrying the attestation challenge was generated,
     * and lastError keeps the most recent generation failure for the payload.
     */
    private static void generate(String alias, String challengeBase64, boolean deleteAfterExport,
                                 BridgeCallback callback) {
        boolean hardwareBacked = false;
        Throwable lastError = null;
        byte[] challenge;

        // Input is checked before any Keystore work, so a bad challenge leaves an existing key
        // under alias untouched.
        try {
            challenge = Base64.decode(challengeBase64, Base64.NO_WRAP);
        } catch (IllegalArgumentException invalidInput) {
            callback.onResult(BridgeCallback.FAILED, ERR_INVALID_INPUT, "", String.valueOf(invalidInput));

            return;
        }

        // A valid base64 string can still decode to zero bytes, so emptiness needs its own check.
        if (challenge.length == 0) {
            callback.onResult(BridgeCallback.FAILED, ERR_INVALID_INPUT, "", "empty nonce");

            return;
        }

        KeyStore keyStore;

        try {
            keyStore = loadKeyStore();

            // From this point the previous key under alias is gone, whether or not the attempts
            // below succeed.
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (Throwable error) {
            callback.onResult(BridgeCallback.FAILED, ERR_KEYSTORE, "", String.valueOf(error));

            return;
        }

        // 1) StrongBox
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // StrongBox is only tried on API 28 and above; its failure is logged at debug level
            // and falls through to the next attempt.
            try {
                generateKey(alias, challenge, true);
                hardwareBacked = true;
            } catch (Throwable error) {
                Log.d(TAG, "StrongBox key generation unavailable, falling back to TEE: " + error);
            }
        }

        // Captured before the next attempt can also set hardwareBacked, so strongBox is true only
        // when the first attempt succeeded.
        boolean strongBox = hardwareBacked;

        // 2) TEE
        if (!hardwareBacked) {
            // Same challenge without StrongBox. On success lastError is reset, so no error text
            // reaches the payload.
            try {
                generateKey(alias, challenge, false);
                hardwareBacked = true;
                lastError = null;
            } catch (Throwable error) {
                lastError = error;
                Log.w(TAG, "attested key generation failed: " + error);
            }
        }

        // 3) one-time이 아니면 어테스테이션 없는 키로 대체한다.
        boolean softwareFallback = false;

        // Install key only: a key with no challenge still gives sign a key to use. lastError is
        // left from the attested attempt, so the payload carries the reason attestation failed.
        if (!hardwareBacked && !deleteAfterExport) {
            try {
                generateKey(alias, null, false);
                softwareFallback = true;
            } catch (Throwable error) {
                lastError = error;
            }
        }

        // 반환 단계
        if (!hardwareBacked && !softwareFallback) {
            // If nothing was generated, the one-time path reports NOT_SUPPORTED with
            // ERR_ATTESTATION and the install path reports FAILED with ERR_KEYSTORE, both with
            // lastError as the detail.
            int status = deleteAfterExport ? BridgeCallback.NOT_SUPPORTED : BridgeCallback.FAILED;
            int code = deleteAfterExport ? ERR_ATTESTATION : ERR_KEYSTORE;
            callback.onResult(status, code, "", String.valueOf(lastError));

            return;
        }

        try {
            // chain[0] is the leaf certificate; its public key is fingerprinted as keyId, the same
            // value getInstallKeyId derives from the install alias.
            Certificate[] chain = keyStore.getCertificateChain(alias);

            if (chain == null || chain.length == 0) {
                callback.onResult(BridgeCallback.FAILED, ERR_KEYSTORE, "", "empty certificate chain");

                return;
            }

            // 어테스테이션 체인은 리프 인증서 외에 최소 하나의 상위 인증서를 가진다.
            boolean attested = hardwareBacked && chain.length >= 2;

            // Each certificate is stored as its DER encoding in NO_WRAP base64, in chain order
            // starting from the leaf.
            JSONArray certificates = new JSONArray();

            for (Certificate certificate : chain) {
                certificates.put(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
            }

            // Example: a TEE success with a chain of 3 gives attested true, strongBox false and an
            // empty error. A software fallback gives attested false, strongBox false, and the TEE
            // failure text as the error.
            JSONObject payload = new JSONObject();
            payload.put("keyId", keyIdOf(chain[0]));
            payload.put("chain", certificates);
            payload.put("attested", attested);
            payload.put("strongBox", strongBox);
            payload.put("error", (attested || lastError == null) ? "" : String.valueOf(lastError));
            callback.onResult(BridgeCallback.SUCCESS, 0, payload.toString(), null);
        } catch (Throwable error) {
            callback.onResult(BridgeCallback.FAILED, ERR_KEYSTORE, "", String.valueOf(error));
        } finally {
            // Runs whether export succeeded or failed, so the one-time key lasts only for this
            // call. The early returns above this try never reach it.
            if (deleteAfterExport) {
                try {
                    keyStore.deleteEntry(alias);
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Builds an EC secp256r1 signing spec limited to SHA-256. A null challenge produces a key
     * without an attestation challenge, and StrongBox is only requested on API 28 and above.
     */
    private static void generateKey(String alias, byte[] challenge, boolean strongBox) throws Exception {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256);

        if (challenge != null) {
            builder.setAttestationChallenge(challenge);
        }

        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true);
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    /**
     * load(null) initializes the AndroidKeyStore provider; each call creates a new KeyStore object
     * over the same underlying store.
     */
    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);

        return keyStore;
    }

    /**
     * The SHA-256 digest of the encoded public key is 32 bytes, which unpadded URL-safe base64
     * turns into 43 characters.
     */
    private static String keyIdOf(Certificate certificate) throws Exception {
        byte[] publicKey = certificate.getPublicKey().getEncoded();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(publicKey);

        return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}
