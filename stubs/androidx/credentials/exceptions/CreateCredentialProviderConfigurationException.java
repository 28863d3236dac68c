/* Stand-in for androidx.credentials' CreateCredentialProviderConfigurationException. */
package androidx.credentials.exceptions;

public class CreateCredentialProviderConfigurationException extends CreateCredentialException {
    public CreateCredentialProviderConfigurationException(String message) {
        super("androidx.credentials.TYPE_CREATE_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION", message);
    }
}
