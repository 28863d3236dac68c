/*
 * Exercises InstallKeyBridge, which creates, signs with and deletes an attested EC key held in the
 * AndroidKeyStore provider, through its callback API. Results arrive on another thread, so the
 * callback only queues "status errorCode result" strings and next() waits for them. Every bridge
 * call a test makes is followed by exactly one next(). Before each test a new
 * AndroidKeyStoreProvider takes the provider's name and the install key is deleted, so each test
 * creates its own key.
 */
package com.lorlarix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import keystore.standin.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InstallKeyBridgeTest {
    /**
     * The challenge is four bytes in base64 without line breaks, and signatures are checked
     * against those same raw bytes.
     */
    private static final String CHALLENGE = Base64.encodeToString(new byte[] {1, 2, 3, 4}, Base64.NO_WRAP);

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * The detail argument is dropped, so a failure reads as status and code followed by an empty
     * result, for example "2 5 ".
     */
    private final BridgeCallback callback = (status, errorCode, result, detail) ->
            results.add(status + " " + errorCode + " " + result);

    @Before
    public void startWithoutAKey() {
        // As the platform does when the process starts; a provider of an earlier sandbox goes.
        Security.removeProvider("AndroidKeyStore");
        // Security.addProvider does nothing when a provider with the same name is already
        // registered, which is why the removal comes first.
        Security.addProvider(new AndroidKeyStoreProvider());
        // Deleting must be allowed when no key exists, since this runs before every test.
        InstallKeyBridge.deleteInstallKey();
    }

    /** Results arrive on the bridge's key thread. */
    private String next() throws InterruptedException {
        // Returns null after ten seconds with no result, so a callback that never comes fails the
        // test instead of hanging it.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private JSONObject createInstallKey() throws Exception {
        InstallKeyBridge.createInstallKey(CHALLENGE, callback);
        String created = next();
        // Success reads "0 0 " followed by the key's JSON, and those four characters are cut off
        // before parsing.
        assertTrue(created.startsWith("0 0 "));
        return new JSONObject(created.substring(4));
    }

    private static Certificate certificate(JSONObject key, int index) throws Exception {
        // Chain entries are base64 DER certificates, leaf first, and entry 1 is the certificate
        // whose key verifies the leaf.
        byte[] der = Base64.decode(key.getJSONArray("chain").getString(index), Base64.NO_WRAP);
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    public void anInstallKeyIsAttestedInTheTee() throws Exception {
        JSONObject key = createInstallKey();
        assertTrue(key.getBoolean("attested"));
        // The key is reported in the TEE rather than StrongBox, and error stays empty on success.
        assertFalse(key.getBoolean("strongBox"));
        assertEquals("", key.getString("error"));
        assertTrue(key.getJSONArray("chain").length() >= 2);
        certificate(key, 0).verify(certificate(key, 1).getPublicKey());
        assertTrue(InstallKeyBridge.hasInstallKey());
        assertEquals(key.getString("keyId"), InstallKeyBridge.getInstallKeyId());

        // An empty and a non-base64 challenge are both refused with status 2 and code 5, and
        // neither replaces the existing key or changes its id.
        for (String badChallenge : new String[] {"", "not base64!"}) {
            InstallKeyBridge.createInstallKey(badChallenge, callback);
            assertEquals("2 5 ", next());
        }
        assertEquals(key.getString("keyId"), InstallKeyBridge.getInstallKeyId());
    }

    @Test
    public void signaturesVerifyWithTheKeysCertificate() throws Exception {
        // Signing before any key exists gives "2 1 ".
        InstallKeyBridge.sign(CHALLENGE, callback);
        assertEquals("2 1 ", next());

        JSONObject key = createInstallKey();
        InstallKeyBridge.sign(CHALLENGE, callback);
        String signed = next();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(certificate(key, 0).getPublicKey());
        signature.update(new byte[] {1, 2, 3, 4});
        // The signature is the base64 text after "0 0 ". It covers the raw challenge bytes with
        // SHA256withECDSA and verifies with the leaf certificate's public key.
        assertTrue(signature.verify(Base64.decode(signed.substring(4), Base64.NO_WRAP)));

        InstallKeyBridge.sign("not base64!", callback);
        assertEquals("2 5 ", next());
    }

    @Test
    public void aOneTimeAttestationLeavesNoKeyBehind() throws Exception {
        String keyId = createInstallKey().getString("keyId");
        InstallKeyBridge.createOneTimeAttestation(CHALLENGE, callback);
        JSONObject attestation = new JSONObject(next().substring(4));
        assertTrue(attestation.getBoolean("attested"));
        // The entry goes after the callback; the next task on the key thread runs once it has.
        InstallKeyBridge.sign(CHALLENGE, callback);
        next();

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The one-time alias is gone, and the install key made before it keeps the same id.
        assertFalse(keyStore.containsAlias("lorlarix.security.attest.onetime"));
        assertEquals(keyId, InstallKeyBridge.getInstallKeyId());
    }

    @Test
    public void deleteForgetsTheKey() throws Exception {
        createInstallKey();
        InstallKeyBridge.deleteInstallKey();
        assertFalse(InstallKeyBridge.hasInstallKey());
        // After deletion the id reads as an empty string, not null.
        assertEquals("", InstallKeyBridge.getInstallKeyId());
    }
}
