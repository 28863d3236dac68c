/* Stand-in for androidx.credentials' CredentialManager; it also plays the device's passkey provider. */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;

/** Keeps passkeys in memory. Nothing is signed, as there are no keys, and nothing cancels, as nothing is shown. */
public final class CredentialManager {
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();
    /** Static, as on a device: passkeys outlive the activity that made them. Guarded by itself. */
    private static final List<Passkey> PASSKEYS = new ArrayList<>();

    private CredentialManager() {}

    /** The context is unused: the store is process-wide and each request brings its own context. */
    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void createCredentialAsync(Context context, CreatePublicKeyCredentialRequest request,
                                      CancellationSignal signal, Executor executor,
                                      CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        try {
            CreateCredentialResponse response = new CreatePublicKeyCredentialResponse(register(context, request.options));
            executor.execute(() -> callback.onResult(response));
        } catch (CreateCredentialException e) {
            executor.execute(() -> callback.onError(e));
        } catch (JSONException e) {
            // Valid JSON but not the options asked for: refused at once, like JSON that is not valid.
            throw new IllegalArgumentException(e);
        }
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
                                   CancellationSignal signal, Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        try {
            GetCredentialResponse response = new GetCredentialResponse(new PublicKeyCredential(signIn(context, request)));
            executor.execute(() -> callback.onResult(response));
        } catch (GetCredentialException e) {
            executor.execute(() -> callback.onError(e));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String register(Context context, JSONObject options) throws CreateCredentialException, JSONException {
        String rpId = options.getJSONObject("rp").getString("id");
        String userId = options.getJSONObject("user").getString("id");
        String challenge = options.getString("challenge");
        List<String> excluded = ids(options.optJSONArray("excludeCredentials"));
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        String id = BASE64URL.encodeToString(raw);

        // Check and add under one lock, so that two registrations at once cannot both pass.
        synchronized (PASSKEYS) {
            for (Passkey passkey : PASSKEYS) {
                if ((passkey.rpId.equals(rpId) && passkey.userId.equals(userId)) || excluded.contains(passkey.id)) {
                    throw new CreateCredentialException("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION"
                            + "/androidx.credentials.TYPE_INVALID_STATE_ERROR", "This account already has a passkey");
                }
            }
            PASSKEYS.add(new Passkey(id, rpId, userId));
        }

        return answer(id, new JSONObject().put("clientDataJSON", clientData(context, "webauthn.create", challenge)));
    }

    private static String signIn(Context context, GetCredentialRequest request) throws GetCredentialException, JSONException {
        for (GetPublicKeyCredentialOption option : request.options) {
            String rpId = option.options.getString("rpId");
            String challenge = option.options.getString("challenge");
            // An empty list, like a missing one, lets any passkey of the rp answer.
            List<String> allowed = ids(option.options.optJSONArray("allowCredentials"));

            synchronized (PASSKEYS) {
                for (Passkey passkey : PASSKEYS) {
                    if (passkey.rpId.equals(rpId) && (allowed.isEmpty() || allowed.contains(passkey.id))) {
                        return answer(passkey.id, new JSONObject()
                                .put("clientDataJSON", clientData(context, "webauthn.get", challenge))
                                .put("userHandle", passkey.userId));
                    }
                }
            }
        }

        throw new NoCredentialException("No passkey for this request");
    }

    /** Ids of {id, type} descriptors; every kept credential is a passkey, so the type is not read. */
    private static List<String> ids(JSONArray descriptors) throws JSONException {
        List<String> ids = new ArrayList<>();

        for (int i = 0; descriptors != null && i < descriptors.length(); i++) {
            ids.add(descriptors.getJSONObject(i).getString("id"));
        }

        return ids;
    }

    private static String answer(String id, JSONObject response) throws JSONException {
        return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response)
                .toString();
    }

    /** The origin hashes the package name: a device hashes the signing certificate, which a stand-in lacks. */
    private static String clientData(Context context, String type, String challenge) throws JSONException {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e); // every Java platform has SHA-256
        }
        String json = new JSONObject().put("type", type).put("challenge", challenge)
                .put("origin", "android:apk-key-hash:" + BASE64URL.encodeToString(hash)).toString();

        return BASE64URL.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static final class Passkey {
        final String id;
        final String rpId;
        final String userId;

        Passkey(String id, String rpId, String userId) {
            this.id = id;
            this.rpId = rpId;
            this.userId = userId;
        }
    }
}
