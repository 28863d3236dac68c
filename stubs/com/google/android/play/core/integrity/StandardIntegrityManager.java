/*
 * Stand-in for Play Integrity's standard API and the Play service behind it. Google's servers
 * sign and encrypt the verdict; this stand-in can vouch for nothing, so its token is the verdict
 * JSON in base64, with the request's details and UNEVALUATED integrity.
 */
package com.google.android.play.core.integrity;

import static com.google.android.play.core.integrity.model.StandardIntegrityErrorCode.CLOUD_PROJECT_NUMBER_IS_INVALID;
import static com.google.android.play.core.integrity.model.StandardIntegrityErrorCode.REQUEST_HASH_TOO_LONG;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class StandardIntegrityManager {
    private static final int MAX_REQUEST_HASH_LENGTH = 500;

    private final String packageName;

    StandardIntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        if (request.cloudProjectNumber <= 0) {
            return Task.forException(new StandardIntegrityException(CLOUD_PROJECT_NUMBER_IS_INVALID,
                    "Cloud project number is invalid"));
        }
        return Task.forResult(new StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber));
    }

    public static final class PrepareIntegrityTokenRequest {
        final long cloudProjectNumber;

        private PrepareIntegrityTokenRequest(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private long cloudProjectNumber;

            public Builder setCloudProjectNumber(long cloudProjectNumber) {
                this.cloudProjectNumber = cloudProjectNumber;
                return this;
            }

            public PrepareIntegrityTokenRequest build() {
                return new PrepareIntegrityTokenRequest(cloudProjectNumber);
            }
        }
    }

    public static final class StandardIntegrityTokenRequest {
        final String requestHash;

        private StandardIntegrityTokenRequest(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String requestHash;

            public Builder setRequestHash(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public StandardIntegrityTokenRequest build() {
                return new StandardIntegrityTokenRequest(requestHash);
            }
        }
    }

    public static final class StandardIntegrityTokenProvider {
        private final String packageName;
        private final long cloudProjectNumber;

        StandardIntegrityTokenProvider(String packageName, long cloudProjectNumber) {
            this.packageName = packageName;
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            String hash = request.requestHash;
            if (hash != null && hash.length() > MAX_REQUEST_HASH_LENGTH) {
                return Task.forException(new StandardIntegrityException(REQUEST_HASH_TOO_LONG,
                        "Request hash is longer than " + MAX_REQUEST_HASH_LENGTH + " characters"));
            }
            try {
                JSONObject details = new JSONObject()
                        .put("requestPackageName", packageName)
                        .put("requestHash", hash)
                        .put("timestampMillis", System.currentTimeMillis());
                JSONObject verdict = new JSONObject()
                        .put("requestDetails", details)
                        .put("cloudProjectNumber", cloudProjectNumber)
                        .put("appIntegrity", new JSONObject().put("appRecognitionVerdict", "UNEVALUATED"))
                        .put("deviceIntegrity", new JSONObject().put("deviceRecognitionVerdict", "UNEVALUATED"));
                byte[] json = verdict.toString().getBytes(StandardCharsets.UTF_8);
                return Task.forResult(new StandardIntegrityToken(
                        Base64.encodeToString(json, Base64.NO_WRAP | Base64.URL_SAFE)));
            } catch (Exception error) {
                return Task.forException(error);
            }
        }
    }

    public static final class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
