package com.dalroza.payment.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a provider of that name whose
 * "EC" generator makes a real key pair on the curve that the KeyGenParameterSpec names, and whose
 * key store keeps the pairs by alias in memory. It does not enforce the spec's user
 * authentication: the fingerprint sensor stand-in only hands the Signature back.
 */
public final class DeviceKeyStore extends Provider {
  private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  private DeviceKeyStore() {
    super("AndroidKeyStore", "1", "Stand-in for the phone's AndroidKeyStore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", Generator.class.getName());
  }

  /** Installs the provider once per JVM and empties it, as on a phone with no keys yet. */
  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new DeviceKeyStore());
    }
    KEYS.clear();
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw unused();
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        // Under Robolectric, Conscrypt comes first and the JDK's own EC generator fails.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "Conscrypt");
        generator.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = generator.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : new KeyCertificate(pair.getPublic());
    }

    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public int engineSize() { return KEYS.size(); }

    // The app never calls what follows.
    @Override public Enumeration<String> engineAliases() { throw unused(); }
    @Override public boolean engineContainsAlias(String alias) { throw unused(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
    @Override public Date engineGetCreationDate(String alias) { throw unused(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
        Certificate[] chain) { throw unused(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw unused();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw unused();
    }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }
  }

  private static UnsupportedOperationException unused() {
    return new UnsupportedOperationException("Not called by the app");
  }

  /** Only carries the public key, which is all that the app reads from an entry's certificate. */
  private static final class KeyCertificate extends Certificate {
    private final PublicKey key;

    KeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override
    public PublicKey getPublicKey() {
      return key;
    }

    @Override public byte[] getEncoded() { throw unused(); }
    @Override public void verify(PublicKey key) { throw unused(); }
    @Override public void verify(PublicKey key, String provider) { throw unused(); }
    @Override public String toString() { return "KeyCertificate " + key; }
  }
}
