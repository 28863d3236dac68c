/*
 * Checks PlayIntegrityBridge's two steps, prepare and then request; a request made before any
 * prepare is refused. Before each test the static provider field is set back to null by reflection
 * and the game is started. The tests read results by index right after each call, so each call
 * reports before it returns. The callback records the detail in place of the result whenever
 * detail is not null.
 */
package com.lorlarix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.unity3d.player.Game;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityBridgeTest {
    private final List<String> results = new ArrayList<>();
    private final BridgeCallback callback = (status, errorCode, result, detail) ->
            results.add(status + " " + errorCode + " " + (detail == null ? result : detail));

    @Before
    public void forgetThePreparedProvider() throws Exception {
        Field provider = PlayIntegrityBridge.class.getDeclaredField("provider");
        provider.setAccessible(true);
        provider.set(null, null);
        Game.start();
    }

    @Test
    public void prepareKeepsTheLastGoodProvider() {
        // A valid cloud project number prepares with "0 0 " and an empty result.
        PlayIntegrityBridge.prepare(552233L, callback);
        assertEquals("0 0 ", results.get(0));
        assertTrue(PlayIntegrityBridge.isPrepared());

        // Project number 0 is refused with code -16, and the provider prepared before it stays in
        // use.
        PlayIntegrityBridge.prepare(0L, callback);
        assertTrue(results.get(1).startsWith("2 -16 "));
        assertTrue(PlayIntegrityBridge.isPrepared());
        assertEquals(552233L, PlayIntegrityBridge.getPreparedCloudProjectNumber());
    }

    @Test
    public void requestGivesATokenForTheHash() throws Exception {
        PlayIntegrityBridge.request("hash", callback);
        // Without a prepared provider, request reports code -19 with the detail "not prepared".
        assertEquals("2 -19 not prepared", results.get(0));

        PlayIntegrityBridge.prepare(552233L, callback);
        PlayIntegrityBridge.request("hash", callback);
        String token = results.get(2).substring("0 0 ".length());
        // The token decodes as base64url JSON. Its requestDetails echo the hash and package, and
        // cloudProjectNumber is the prepared number.
        JSONObject verdict = new JSONObject(new String(Base64.decode(token, Base64.URL_SAFE)));
        assertEquals("hash", verdict.getJSONObject("requestDetails").getString("requestHash"));
        assertEquals("com.lorlarix.playtogether", verdict.getJSONObject("requestDetails").getString("requestPackageName"));
        assertEquals(552233L, verdict.getLong("cloudProjectNumber"));

        // A 501-character hash is refused with -17, and the provider stays prepared.
        PlayIntegrityBridge.request("h".repeat(501), callback);
        assertTrue(results.get(3).startsWith("2 -17 "));
        assertTrue(PlayIntegrityBridge.isPrepared());
    }
}
