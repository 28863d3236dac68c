/* Stand-in for androidx.credentials' CreateCredentialCancellationException. */
package androidx.credentials.exceptions;

public class CreateCredentialCancellationException extends CreateCredentialException {
    public CreateCredentialCancellationException(String message) {
        super("android.credentials.CreateCredentialException.TYPE_USER_CANCELED", message);
    }
}
