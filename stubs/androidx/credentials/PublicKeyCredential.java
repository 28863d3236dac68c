/* Stand-in for androidx.credentials' PublicKeyCredential. */
package androidx.credentials;

public final class PublicKeyCredential extends Credential {
    private final String authenticationResponseJson;

    /**
     * The library makes this constructor public.
     */
    PublicKeyCredential(String authenticationResponseJson) {
        super("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL");
        this.authenticationResponseJson = authenticationResponseJson;
    }

    public String getAuthenticationResponseJson() {
        return authenticationResponseJson;
    }
}
