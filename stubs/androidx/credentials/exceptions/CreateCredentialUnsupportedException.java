/* Stand-in for androidx.credentials' CreateCredentialUnsupportedException. */
package androidx.credentials.exceptions;

public class CreateCredentialUnsupportedException extends CreateCredentialException {
    public CreateCredentialUnsupportedException(String message) {
        super("androidx.credentials.TYPE_CREATE_CREDENTIAL_UNSUPPORTED_EXCEPTION", message);
    }
}
