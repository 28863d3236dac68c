/* Stand-in for androidx.credentials' CreateCredentialException. */
package androidx.credentials.exceptions;

/**
 * Concrete here, so code may construct it directly; androidx declares it abstract.
 */
public class CreateCredentialException extends Exception {
    private final String type;

    public CreateCredentialException(String type, String message) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
