/* Stand-in for androidx.credentials' GetPublicKeyCredentialOption. */
package androidx.credentials;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetPublicKeyCredentialOption {
    final JSONObject options;

    public GetPublicKeyCredentialOption(String requestJson) {
        // Parsed here, so that JSON that is not valid fails when the request is built.
        try {
            options = new JSONObject(requestJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("requestJson is not a JSON object", e);
        }
    }
}
