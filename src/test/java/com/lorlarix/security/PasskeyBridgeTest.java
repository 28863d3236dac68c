/*
 * Tests PasskeyBridge's register and authenticate calls against the activity from Game.start. The
 * callback queues "status result", using the error text when result is null, and next() waits up
 * to ten seconds because results come on the bridge's own thread. A passkey kept by register is
 * the one a later authenticate for the same rpId returns. Each test uses its own rpId, so a
 * passkey from one test is not found by another.
 */
package com.lorlarix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.unity3d.player.Game;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PasskeyBridgeTest {
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final PasskeyBridge.Callback callback = (status, result, error) ->
            results.add(status + " " + (result != null ? result : error));
    private Activity activity;

    @Before
    public void startTheGame() {
        activity = Game.start();
    }

    /** Results arrive on the bridge's own thread. */
    private String next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Builds minimal WebAuthn creation options for one user, with challenge Y3JlYXRl and algorithm
     * -7, which is ES256 in COSE.
     */
    private static String creationOptions(String rpId) {
        return "{\"rp\":{\"id\":\"" + rpId + "\",\"name\":\"Game\"},\"user\":{\"id\":\"dXNlcjE\",\"name\":\"player\"},"
                + "\"challenge\":\"Y3JlYXRl\",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";
    }

    private static JSONObject clientData(JSONObject credential) throws Exception {
        String data = credential.getJSONObject("response").getString("clientDataJSON");
        // clientDataJSON is base64url, so it is decoded with URL_SAFE before it is parsed.
        return new JSONObject(new String(Base64.decode(data, Base64.URL_SAFE)));
    }

    @Test
    public void registerKeepsOnePasskeyPerUser() throws Exception {
        assertTrue(PasskeyBridge.isSupported());
        PasskeyBridge.register(activity, creationOptions("register.example"), callback);
        String registered = next();
        // Success starts with "0 ", and the rest is the credential JSON, whose client data has
        // type webauthn.create and echoes the challenge.
        assertTrue(registered.startsWith("0 "));
        JSONObject clientData = clientData(new JSONObject(registered.substring(2)));
        assertEquals("webauthn.create", clientData.getString("type"));
        assertEquals("Y3JlYXRl", clientData.getString("challenge"));

        PasskeyBridge.register(activity, creationOptions("register.example"), callback);
        // Registering the same user again for the same rpId fails with status 6. Options that are
        // not JSON fail with status 4.
        assertTrue(next().startsWith("6 "));
        PasskeyBridge.register(activity, "{not json", callback);
        assertTrue(next().startsWith("4 "));
    }

    @Test
    public void signInUsesTheKeptPasskey() throws Exception {
        PasskeyBridge.register(activity, creationOptions("signin.example"), callback);
        JSONObject registered = new JSONObject(next().substring(2));

        PasskeyBridge.authenticate(activity, "{\"rpId\":\"signin.example\",\"challenge\":\"c2lnbg\"}", true, callback);
        JSONObject signedIn = new JSONObject(next().substring(2));
        // Sign-in returns the registered credential, and its userHandle is the user id from the
        // creation options.
        assertEquals(registered.getString("id"), signedIn.getString("id"));
        assertEquals("dXNlcjE", signedIn.getJSONObject("response").getString("userHandle"));
        assertEquals("webauthn.get", clientData(signedIn).getString("type"));
        assertEquals("c2lnbg", clientData(signedIn).getString("challenge"));

        // An rpId with no registered passkey gives status 7.
        PasskeyBridge.authenticate(activity, "{\"rpId\":\"nobody.example\",\"challenge\":\"c2lnbg\"}", false, callback);
        assertTrue(next().startsWith("7 "));
    }
}
