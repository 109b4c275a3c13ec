// Stand-in for the Android Keystore: the "AndroidKeyStore" JCA provider the platform installs, keeping keys for the process.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.*;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The keys of this process by alias, shared by every KeyStore.getInstance("AndroidKeyStore"). */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    record Entry(Key key, Certificate certificate, KeyGenParameterSpec spec, int size, Date created) {}

    /** Registers the provider as the platform does before the app runs; a second call changes nothing. */
    public static synchronized void install() {
        if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn)) {
            // A provider left by another class loader (another Robolectric sandbox) is replaced.
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the Android Keystore");
        add("KeyStore", NAME, StoreSpi::new);
        add("KeyGenerator", "AES", () -> new SecretKeyGenerator("AES"));
        add("KeyGenerator", "HmacSHA256", () -> new SecretKeyGenerator("HmacSHA256"));
        add("KeyPairGenerator", "EC", () -> new PairGenerator("EC"));
        add("KeyPairGenerator", "RSA", () -> new PairGenerator("RSA"));
        add("KeyFactory", "EC", InfoFactory::new);
        add("Cipher", "AES/GCM/NoPadding", () -> new KeptCipher("AES/GCM/NoPadding"));
        add("Cipher", "RSA/ECB/OAEPPadding", () -> new KeptCipher("RSA/ECB/OAEPPadding"));
        add("Mac", "HmacSHA256", KeptMac::new);
        add("Signature", "SHA256withECDSA", KeptSignature::new);
    }

    private void add(String type, String algorithm, Callable<Object> factory) {
        putService(new Service(this, type, algorithm, getClass().getName() + "$" + type, null, null) {
            @Override
            public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                try {
                    return factory.call();
                } catch (Exception e) {
                    throw new NoSuchAlgorithmException(algorithm, e);
                }
            }
        });
    }

    /** A key held by the keystore: no encoded form leaves it; the material stays inside. */
    static class KeptKey implements Key {
        final String alias;
        final Key material;

        KeptKey(String alias, Key material) {
            this.alias = alias;
            this.material = material;
        }

        @Override public String getAlgorithm() { return material.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    static final class KeptSecretKey extends KeptKey implements SecretKey {
        KeptSecretKey(String alias, Key material) { super(alias, material); }
    }

    static final class KeptPrivateKey extends KeptKey implements PrivateKey {
        KeptPrivateKey(String alias, Key material) { super(alias, material); }
    }

    /** The certificate of a key pair, carrying its public key (and no signature). */
    static final class KeptCertificate extends Certificate {
        final PublicKey publicKey;

        KeptCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() { return publicKey; }
        /**
         * The platform's certificate is a full X.509 certificate with subject, serial, validity
         * and a DER encoding; this one has none of these, getEncoded gives the public key's
         * SubjectPublicKeyInfo, and verify always throws.
         */
        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) throws SignatureException { throw new SignatureException("Certificate carries no signature"); }
        @Override public void verify(PublicKey key, String sigProvider) throws SignatureException { verify(key); }
        @Override public String toString() { return "Certificate of " + publicKey; }
    }

    static KeptKey kept(Key key) throws InvalidKeyException {
        if (key instanceof KeptKey) return (KeptKey) key;
        throw new InvalidKeyException("Not an AndroidKeyStore key");
    }

    static final class StoreSpi extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created();
        }
        // Keys are made in the keystore by its generators; nothing is imported.
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException(alias); }
        /**
         * The platform keystore imports keys through setEntry and setKeyEntry and keeps trusted
         * certificate entries; here each of these throws KeyStoreException for any alias.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException(alias); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw new KeyStoreException(alias); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            return ENTRIES.entrySet().stream().filter(e -> cert.equals(e.getValue().certificate())).map(Map.Entry::getKey).findFirst().orElse(null);
        }
        // Nothing to read or write: the keys live in ENTRIES for the life of the process.
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException("Not written to a stream"); }
        /**
         * The stream and password are ignored, where the platform keystore throws
         * IllegalArgumentException for a non-null stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    static final class SecretKeyGenerator extends KeyGeneratorSpi {
        final String algorithm;
        KeyGenParameterSpec spec;

        SecretKeyGenerator(String algorithm) { this.algorithm = algorithm; }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(SecureRandom random) { throw new InvalidParameterException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new InvalidParameterException("KeyGenParameterSpec required"); }

        @Override protected SecretKey engineGenerateKey() {
            // An unset key size gives 256 bits for both AES and HmacSHA256; the platform defaults
            // AES to 128 bits and HmacSHA256 to 256.
            int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            try {
                KeyGenerator generator = KeyGenerator.getInstance(algorithm);
                generator.init(size);
                KeptSecretKey key = new KeptSecretKey(spec.getKeystoreAlias(), generator.generateKey());
                ENTRIES.put(key.alias, new Entry(key, null, spec, size, new Date()));
                return key;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    static final class PairGenerator extends KeyPairGeneratorSpi {
        final String algorithm;
        KeyGenParameterSpec spec;
        KeyPairGenerator generator;

        PairGenerator(String algorithm) { this.algorithm = algorithm; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
            try {
                generator = KeyPairGenerator.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            // With neither a parameter spec nor a key size, the spec's unset size goes to the JDK
            // generator as is, where the platform picks 256 bits for EC and 2048 for RSA.
            if (spec.getAlgorithmParameterSpec() != null) generator.initialize(spec.getAlgorithmParameterSpec());
            else generator.initialize(spec.getKeySize());
        }
        @Override public void initialize(int keySize, SecureRandom random) { throw new InvalidParameterException("KeyGenParameterSpec required"); }

        @Override public KeyPair generateKeyPair() {
            KeyPair pair = generator.generateKeyPair();
            PublicKey publicKey = pair.getPublic();
            int size = publicKey instanceof RSAKey ? ((RSAKey) publicKey).getModulus().bitLength()
                    : ((ECKey) publicKey).getParams().getCurve().getField().getFieldSize();
            KeptPrivateKey key = new KeptPrivateKey(spec.getKeystoreAlias(), pair.getPrivate());
            ENTRIES.put(key.alias, new Entry(key, new KeptCertificate(publicKey), spec, size, new Date()));
            // The public half is the JDK's plain key, not a keystore public key as on the
            // platform, so the kept cipher and signature here refuse it.
            return new KeyPair(publicKey, key);
        }
    }

    /** Answers getKeySpec(key, KeyInfo.class) for a kept key. */
    static final class InfoFactory extends KeyFactorySpi {
        /**
         * Secret keys are answered here too, where the platform gives their KeyInfo through
         * SecretKeyFactory; public keys throw, while the platform's KeyFactory gives
         * X509EncodedKeySpec for them.
         */
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            Entry entry = key instanceof KeptKey ? ENTRIES.get(((KeptKey) key).alias) : null;
            if (entry == null || !KeyInfo.class.equals(keySpec)) throw new InvalidKeySpecException("KeyInfo of an AndroidKeyStore key only");
            KeyGenParameterSpec spec = entry.spec();
            // The key is always reported as generated, software-level and outside secure hardware,
            // with all else copied from the generation spec; a device with secure hardware reports
            // a hardware security level.
            return keySpec.cast(new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED, entry.size(),
                    spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(),
                    spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                    spec.isDigestsSpecified() ? spec.getDigests() : new String[0], spec.getBlockModes(),
                    spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                    spec.getUserAuthenticationType(), false, spec.isUserAuthenticationValidWhileOnBody(),
                    spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                    spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT));
        }
        // As on the platform, keystore keys come from its generators, not from key specs.
        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException { throw new InvalidKeySpecException("Use KeyPairGenerator"); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException { throw new InvalidKeySpecException("Use KeyPairGenerator"); }
        @Override protected Key engineTranslateKey(Key key) throws InvalidKeyException { return kept(key); }
    }

    /** Takes only kept keys, and runs the JDK's cipher with their material. */
    static final class KeptCipher extends CipherSpi {
        final Cipher cipher;

        KeptCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
            cipher = Cipher.getInstance(transformation);
        }

        /**
         * Keys are used with no check against the spec's purposes, block modes, paddings or user
         * authentication, which the platform enforces, and a caller's GCM IV on encryption goes to
         * the JDK cipher, where the platform refuses it while randomized encryption is required.
         */
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(mode, kept(key).material, random);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(mode, kept(key).material, params, random);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(mode, kept(key).material, params, random);
        }
        @Override protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!cipher.getAlgorithm().split("/")[1].equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException(mode);
        }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!cipher.getAlgorithm().split("/")[2].equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
        }
        @Override protected int engineGetBlockSize() { return cipher.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return cipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }
        @Override protected void engineUpdateAAD(byte[] src, int offset, int len) { cipher.updateAAD(src, offset, len); }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return cipher.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }

    static final class KeptMac extends MacSpi {
        final Mac mac;

        KeptMac() throws NoSuchAlgorithmException { mac = Mac.getInstance("HmacSHA256"); }

        @Override protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
            mac.init(kept(key).material, params);
        }
        @Override protected int engineGetMacLength() { return mac.getMacLength(); }
        @Override protected void engineUpdate(byte input) { mac.update(input); }
        @Override protected void engineUpdate(byte[] input, int offset, int len) { mac.update(input, offset, len); }
        @Override protected byte[] engineDoFinal() { return mac.doFinal(); }
        @Override protected void engineReset() { mac.reset(); }
    }

    static final class KeptSignature extends SignatureSpi {
        final Signature signature;

        KeptSignature() throws NoSuchAlgorithmException { signature = Signature.getInstance("SHA256withECDSA"); }

        @Override protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            signature.initSign((PrivateKey) kept(key).material);
        }
        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            // Public keys leave the keystore as ordinary keys, so the JDK's providers verify.
            throw new InvalidKeyException("Not an AndroidKeyStore key");
        }
        @Override protected void engineUpdate(byte b) throws SignatureException { signature.update(b); }
        @Override protected void engineUpdate(byte[] b, int offset, int len) throws SignatureException { signature.update(b, offset, len); }
        @Override protected byte[] engineSign() throws SignatureException { return signature.sign(); }
        @Override protected boolean engineVerify(byte[] sigBytes) throws SignatureException { return signature.verify(sigBytes); }
        @SuppressWarnings("deprecation")
        @Override protected void engineSetParameter(String param, Object value) { signature.setParameter(param, value); }
        @SuppressWarnings("deprecation")
        @Override protected Object engineGetParameter(String param) { return signature.getParameter(param); }
    }
}
