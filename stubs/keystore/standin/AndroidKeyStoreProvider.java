/*
 * Stands for the device's AndroidKeyStore: TEE hardware, no StrongBox. Robolectric has no
 * "AndroidKeyStore" provider, so the example and the tests install this one with
 * Security.addProvider(new AndroidKeyStoreProvider()) before they call InstallKeyBridge, as the
 * platform does when a process starts. It serves only what the bridge calls: KeyStore
 * "AndroidKeyStore" and KeyPairGenerator "EC" for P-256 keys with a stand-in attestation chain.
 */
package keystore.standin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";

    private static final ASN1ObjectIdentifier KEY_ATTESTATION =
            new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final X500Name KEY_SUBJECT = new X500Name("CN=Android Keystore Key");
    private static final X500Name ROOT_SUBJECT = new X500Name("CN=Stand-in Attestation Root");
    private static final int KEYMINT_VERSION = 200;
    private static final int TRUSTED_ENVIRONMENT = 1;

    // The hardware keeps keys across KeyStore instances, so every getInstance/load sees these.
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();
    private static final AtomicLong SERIAL = new AtomicLong(1);
    private static KeyStore.PrivateKeyEntry root;

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore (TEE, no StrongBox)");
        putService(new SpiService(this, "KeyStore", NAME, Store.class.getName()));
        putService(new SpiService(this, "KeyPairGenerator", "EC", EcGenerator.class.getName()));
    }

    /**
     * Creates the SPI directly, so nothing is loaded by name (these classes live in Robolectric's
     * sandbox class loader) and the SPI classes need not be public.
     */
    private static final class SpiService extends Provider.Service {
        SpiService(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return "KeyStore".equals(getType()) ? new Store() : new EcGenerator();
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The device store has no file and no password; load(null) only opens it.
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return read(alias, KeyStore.PrivateKeyEntry::getPrivateKey);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return read(alias, KeyStore.PrivateKeyEntry::getCertificate);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return read(alias, KeyStore.PrivateKeyEntry::getCertificateChain);
        }

        /** KeyStoreSpi's default refuses a null protection parameter; the device asks for none. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /** The certificate's start, a minute before the key was made, is close enough. */
        @Override
        public Date engineGetCreationDate(String alias) {
            return read(alias, entry -> ((X509Certificate) entry.getCertificate()).getNotBefore());
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return ENTRIES.entrySet().stream()
                    .filter(entry -> entry.getValue().getCertificate().equals(certificate))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
        }

        // Keys come only from the generator, inside the hardware; nothing is imported or exported.
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Not supported");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
            throw new KeyStoreException("Not supported");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        // One get, so a delete on another thread cannot slip in between a check and a read.
        private static <T> T read(String alias, Function<KeyStore.PrivateKeyEntry, T> part) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);

            return entry == null ? null : part.apply(entry);
        }
    }

    static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            // Without a KeyGenParameterSpec there is no alias to keep the key under.
            throw new InvalidParameterException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec");
            }

            KeyGenParameterSpec candidate = (KeyGenParameterSpec) params;
            AlgorithmParameterSpec curve = candidate.getAlgorithmParameterSpec();

            // P-256 is the only curve the bridge asks for, so it is the only one served; a spec
            // naming no curve gets it too, as on the device.
            if ((curve != null && !(curve instanceof ECGenParameterSpec
                    && isP256(((ECGenParameterSpec) curve).getName())))
                    || (candidate.getKeySize() != -1 && candidate.getKeySize() != 256)) {
                throw new InvalidAlgorithmParameterException("Only secp256r1 (P-256) is supported");
            }

            spec = candidate;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }

            // A TEE-only device refuses StrongBox here, at generation, as the platform does.
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("No StrongBox on this device");
            }

            try {
                KeyPair pair = p256();
                byte[] challenge = spec.getAttestationChallenge();
                Certificate[] chain;

                if (challenge == null) {
                    // No attestation requested: the key certifies itself.
                    chain = new Certificate[] {certificate(KEY_SUBJECT, pair.getPrivate(), KEY_SUBJECT,
                            pair.getPublic(), 10, null)};
                } else {
                    KeyStore.PrivateKeyEntry attestation = root();
                    chain = new Certificate[] {certificate(ROOT_SUBJECT, attestation.getPrivateKey(),
                            KEY_SUBJECT, pair.getPublic(), 10, Extension.create(KEY_ATTESTATION, false,
                                    keyDescription(challenge))),
                            attestation.getCertificate()};
                }

                // Like the device, a new key replaces whatever was under the alias.
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));

                return pair;
            } catch (Exception error) {
                throw new ProviderException("Key generation failed", error);
            }
        }

        private static boolean isP256(String name) {
            return "secp256r1".equalsIgnoreCase(name) || "P-256".equalsIgnoreCase(name)
                    || "prime256v1".equalsIgnoreCase(name);
        }
    }

    /**
     * Shaped like Android's KeyDescription. The authorization lists stay empty: nothing here
     * reads them, and a stand-in has no real key properties to vouch for.
     */
    private static ASN1Encodable keyDescription(byte[] challenge) {
        return new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(KEYMINT_VERSION),            // attestationVersion
                new ASN1Enumerated(TRUSTED_ENVIRONMENT),     // attestationSecurityLevel
                new ASN1Integer(KEYMINT_VERSION),            // keyMintVersion
                new ASN1Enumerated(TRUSTED_ENVIRONMENT),     // keyMintSecurityLevel
                new DEROctetString(challenge),               // attestationChallenge
                new DEROctetString(new byte[0]),             // uniqueId
                new DERSequence(),                           // softwareEnforced
                new DERSequence()});                         // hardwareEnforced
    }

    /** Made once per process, lazily, like the attestation key a device gets at the factory. */
    private static synchronized KeyStore.PrivateKeyEntry root() throws Exception {
        if (root == null) {
            KeyPair keys = p256();
            root = new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] {certificate(ROOT_SUBJECT,
                    keys.getPrivate(), ROOT_SUBJECT, keys.getPublic(), 20,
                    Extension.create(Extension.basicConstraints, true, new BasicConstraints(true)))});
        }

        return root;
    }

    private static KeyPair p256() throws GeneralSecurityException {
        // The first installed provider's: under Robolectric SunEC cannot even be created (its
        // default curve lookup lands on Conscrypt), and any provider's key is an ECPrivateKey.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));

        return generator.generateKeyPair();
    }

    private static Certificate certificate(X500Name issuer, PrivateKey signer, X500Name subject,
                                           PublicKey key, int years, Extension extension) throws Exception {
        long now = System.currentTimeMillis();
        // Back-dated a minute so a verifier whose clock is slightly behind still accepts it.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(SERIAL.getAndIncrement()), new Date(now - 60_000L),
                new Date(now + years * 365L * 24 * 60 * 60 * 1000), subject, key);

        if (extension != null) {
            builder.addExtension(extension);
        }

        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }
}
