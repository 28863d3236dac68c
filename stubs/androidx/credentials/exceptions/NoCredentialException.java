/* Stand-in for androidx.credentials' NoCredentialException. */
package androidx.credentials.exceptions;

/** No kept passkey matches a sign-in request. */
public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", message);
    }
}
