/*
 * All stub state lives in static collections shared by every provider instance and by the
 * Generator and Store classes, so install() must run before each test to start from an empty
 * keystore.
 */
package app.privitia.device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's hardware-backed "AndroidKeyStore", which Robolectric lacks: an
 * in-memory JCA provider with only what the plug-in calls. Keys are real AES keys of the spec's
 * size, kept under the spec's alias. Like the device it knows one event, a new biometric enrolled,
 * after which a key made with setInvalidatedByBiometricEnrollment(true) can't be recovered.
 */
public final class AndroidKeyStoreStub extends Provider {
  private static final Map<String, SecretKey> keys = new HashMap<>();
  private static final Set<String> invalidatedByEnrollment = new HashSet<>();
  private static final Set<String> invalidated = new HashSet<>();

  private AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Registers a fresh, empty keystore. */
  public static void install() {
    keys.clear();
    invalidatedByEnrollment.clear();
    invalidated.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStub());
  }

  /** The device event: a new biometric is enrolled. */
  public static void enrollNewBiometric() {
    invalidated.addAll(invalidatedByEnrollment);
  }

  private static void forget(String alias) {
    keys.remove(alias);
    invalidatedByEnrollment.remove(alias);
    invalidated.remove(alias);
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
    }

    @Override protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
    }

    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(spec.getKeySize());
        SecretKey key = aes.generateKey();
        String alias = spec.getKeystoreAlias();
        forget(alias);
        keys.put(alias, key);
        if (spec.isInvalidatedByBiometricEnrollment()) invalidatedByEnrollment.add(alias);
        return key;
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) { }

    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }

    @Override public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
      if (invalidated.contains(alias)) throw new UnrecoverableKeyException("key permanently invalidated");
      return keys.get(alias);
    }

    @Override public void engineDeleteEntry(String alias) { forget(alias); }

    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
