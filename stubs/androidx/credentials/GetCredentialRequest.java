/* Stand-in for androidx.credentials' GetCredentialRequest. */
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    final List<GetPublicKeyCredentialOption> options;

    private GetCredentialRequest(List<GetPublicKeyCredentialOption> options) {
        this.options = options;
    }

    public static final class Builder {
        private final List<GetPublicKeyCredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(GetPublicKeyCredentialOption option) {
            options.add(option);
            return this;
        }

        /** Ignored: passkeys in memory are always immediately available. */
        public Builder setPreferImmediatelyAvailableCredentials(boolean prefer) {
            return this;
        }

        public GetCredentialRequest build() {
            // No check for an empty option list, which the library refuses with
            // IllegalArgumentException.
            return new GetCredentialRequest(List.copyOf(options));
        }
    }
}
