/* Stand-in for androidx.credentials' Credential. */
package androidx.credentials;

/**
 * Unlike androidx's Credential, it holds only the type and no data Bundle.
 */
public abstract class Credential {
    private final String type;

    Credential(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
