/* Stand-in for androidx.credentials' GetCredentialResponse. */
package androidx.credentials;

public final class GetCredentialResponse {
    private final Credential credential;

    /**
     * The library makes this public.
     */
    GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
