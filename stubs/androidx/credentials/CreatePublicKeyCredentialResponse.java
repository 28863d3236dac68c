/* Stand-in for androidx.credentials' CreatePublicKeyCredentialResponse. */
package androidx.credentials;

public final class CreatePublicKeyCredentialResponse extends CreateCredentialResponse {
    private final String registrationResponseJson;

    /**
     * The library makes this constructor public.
     */
    CreatePublicKeyCredentialResponse(String registrationResponseJson) {
        this.registrationResponseJson = registrationResponseJson;
    }

    public String getRegistrationResponseJson() {
        return registrationResponseJson;
    }
}
