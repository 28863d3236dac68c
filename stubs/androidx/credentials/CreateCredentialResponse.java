/* Stand-in for androidx.credentials' CreateCredentialResponse. */
package androidx.credentials;

public abstract class CreateCredentialResponse {
}
