// Host stand-in for the device's "AndroidKeyStore" JCA provider, which the JVM lacks: keys live
// in memory, and the ciphers the app asks for run on the JDK's own AES. A new biometric enrolment
// (enrollBiometric) permanently invalidates the keys that ask for it, as the device does.
package host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Unlike the device keystore, nothing is kept outside this JVM, and keys enforce no limit on their
 * use other than invalidation by biometric enrolment.
 */
public final class KeyStoreProvider extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
  static final Set<SecretKey> INVALIDATED_BY_ENROLMENT = ConcurrentHashMap.newKeySet();
  static final Set<SecretKey> INVALIDATED = ConcurrentHashMap.newKeySet();

  public KeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
    put("Cipher.AES/CBC/PKCS7Padding", Cbc.class.getName());
    put("Cipher.AES/GCM/NoPadding", Gcm.class.getName());
  }

  /** Puts the provider first, as on a device; keys of an earlier install are gone. */
  public static void install() {
    KEYS.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.insertProviderAt(new KeyStoreProvider(), 1);
  }

  /** A new biometric was enrolled on the device. */
  public static void enrollBiometric() {
    INVALIDATED.addAll(INVALIDATED_BY_ENROLMENT);
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      engineInit(random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
        // An unset key size gives a 256-bit key here, where the device's AES generator defaults to
        // 128 bits.
        aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
        SecretKey key = new KeystoreKey(aes.generateKey());
        // Only the alias, key size and enrolment flag of the spec are used; purposes, block modes,
        // paddings and user-authentication needs are ignored, so a key the device would refuse
        // until the user authenticates works at once here.
        KEYS.put(spec.getKeystoreAlias(), key);
        if (spec.isInvalidatedByBiometricEnrollment()) {
          INVALIDATED_BY_ENROLMENT.add(key);
        }
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter protection) {
      SecretKey key = KEYS.get(alias);
      return key == null ? null : new java.security.KeyStore.SecretKeyEntry(key);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    /**
     * The device keystore reports when the key was made; here it is always null.
     */
    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
  }

  /** A key that never leaves the keystore: no other provider can use it, as on a device. */
  static final class KeystoreKey implements SecretKey {
    final SecretKey material;

    KeystoreKey(SecretKey material) {
      this.material = material;
    }

    @Override
    public String getAlgorithm() {
      return "AES";
    }

    @Override
    public String getFormat() {
      return null;
    }

    @Override
    public byte[] getEncoded() {
      return null;
    }
  }

  public static final class Cbc extends Operation {
    public Cbc() {
      super("AES/CBC/PKCS5Padding");
    }
  }

  public static final class Gcm extends Operation {
    public Gcm() {
      super("AES/GCM/NoPadding");
    }
  }

  /** A cipher operation on a keystore key, run by the JDK's cipher of the same transformation. */
  abstract static class Operation extends CipherSpi {
    private final Cipher cipher;

    Operation(String transformation) {
      try {
        cipher = Cipher.getInstance(transformation, "SunJCE");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    /** The key material for the JDK's cipher, unless the key was invalidated. */
    private static Key check(Key key) throws KeyPermanentlyInvalidatedException {
      if (INVALIDATED.contains(key)) {
        throw new KeyPermanentlyInvalidatedException();
      }
      // A key from outside this keystore passes straight to the JDK cipher, where the device's
      // provider rejects such a key with InvalidKeyException.
      return key instanceof KeystoreKey ? ((KeystoreKey) key).material : key;
    }

    @Override
    protected void engineInit(int mode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
      cipher.init(mode, check(key), random);
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
      // A caller's IV for encryption is passed through, where the device keystore by default
      // refuses it and makes its own random IV.
      cipher.init(mode, check(key), params, random);
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
        throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
      cipher.init(mode, check(key), params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int length) {
      return cipher.update(input, offset, length);
    }

    @Override
    protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
        throws javax.crypto.ShortBufferException {
      return cipher.update(input, offset, length, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int offset, int length)
        throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
      return cipher.doFinal(input, offset, length);
    }

    @Override
    protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
        throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
      return cipher.doFinal(input, offset, length, output, outputOffset);
    }

    @Override
    protected byte[] engineGetIV() {
      return cipher.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
      return cipher.getParameters();
    }

    @Override
    protected int engineGetBlockSize() {
      return cipher.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLength) {
      return cipher.getOutputSize(inputLength);
    }

    @Override
    protected void engineSetMode(String mode) {
    }

    @Override
    protected void engineSetPadding(String padding) {
    }
  }
}
