/*
 * Each test starts the app through PortalHost and plays the page's calls, one line per call,
 * reading back the JSON that the bridge hands to window.__rpsBiometricResult. The first test
 * decodes a registration as a relying-party server would: it walks the CBOR attestation object and
 * the authenticator data byte by byte, then checks two sign-ins against the public key that
 * AndroidKeyStore holds under the alias in the rps_webauthn preferences. The other tests check the
 * error text for each refusal, that a cancelled prompt leaves keys, preferences and counter as
 * they were, and which stored credential id a sign-in picks.
 */
package com.dalroza.payment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;

import com.dalroza.payment.stubs.PortalHost;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** The page's calls through MainActivity and its bridge, checked as a relying-party server would. */
@RunWith(RobolectricTestRunner.class)
public final class RpsBiometricBridgeTest {
  /**
   * The user id and challenge are base64url text; the tests expect the same strings back, as
   * userHandle and inside clientDataJSON.
   */
  private static final String REGISTER = "register {\"rp\":{\"id\":\"portal.example\"},"
      + "\"user\":{\"id\":\"dXNlci0x\"},\"challenge\":\"cmVnaXN0ZXI\"}";
  private static final String SIGN_IN =
      "authenticate {\"rpId\":\"portal.example\",\"challenge\":\"c2lnbi1pbg\"}";
  private static final String NONE_STORED =
      "No hay una huella activada en este teléfono. Entra con tu contraseña y actívala.";
  private static final String CANCELLED = "Se canceló el desbloqueo con huella.";

  private final PortalHost host = new PortalHost();

  @Before
  public void start() {
    // Empties the key store, closes any prompt, reports a strong biometric as available and
    // launches MainActivity, so each test begins with no keys.
    host.start();
  }

  @Test
  public void registersThenSignsInTwiceAsAServerAccepts() throws Exception {
    JSONObject created = new JSONObject(host.play(REGISTER));
    JSONObject response = created.getJSONObject("response");
    clientData(response, "webauthn.create", "cmVnaXN0ZXI");
    Map<?, ?> attestation = (Map<?, ?>) cbor(ByteBuffer.wrap(decode(response, "attestationObject")));
    assertEquals("none", attestation.get("fmt"));
    assertEquals(new HashMap<>(), attestation.get("attStmt"));
    ByteBuffer authData = ByteBuffer.wrap((byte[]) attestation.get("authData"));
    // 0x45 is user present 0x01, user verified 0x04 and attested data 0x40; a new credential's
    // counter is 0.
    authData(authData, 0x45, 0);
    // Skips the 16-byte AAGUID; the credential id length follows as a 2-byte big-endian short.
    authData.position(authData.position() + 16);
    byte[] id = new byte[authData.getShort()];
    authData.get(id);
    assertArrayEquals(decode(created, "rawId"), id);
    assertEquals(created.getString("id"), created.getString("rawId"));
    // The COSE key comes right after the credential id. cbor returns integers as Long, so the
    // labels are 1L for kty, 3L for alg and -1L, -2L, -3L for crv, x and y.
    Map<?, ?> cose = (Map<?, ?>) cbor(authData);
    assertEquals(2L, cose.get(1L));
    assertEquals(-7L, cose.get(3L));
    assertEquals(1L, cose.get(-1L));
    ECPublicKey key = (ECPublicKey) keyStore().getCertificate(stored().getString("alias"))
        .getPublicKey();
    // The coordinates are unsigned, so BigInteger is built with signum 1 to keep a leading byte of
    // 0x80 or above positive.
    assertEquals(key.getW(), new ECPoint(
        new BigInteger(1, (byte[]) cose.get(-2L)), new BigInteger(1, (byte[]) cose.get(-3L))));

    // Each sign-in raises the stored counter by one, so the loop expects 1 and then 2; flags 0x05
    // drop the attested-data bit.
    for (int counter = 1; counter <= 2; counter++) {
      JSONObject assertion = new JSONObject(host.play(SIGN_IN));
      assertEquals(created.getString("id"), assertion.getString("id"));
      response = assertion.getJSONObject("response");
      byte[] clientData = clientData(response, "webauthn.get", "c2lnbi1pbg");
      byte[] authenticatorData = decode(response, "authenticatorData");
      authData(ByteBuffer.wrap(authenticatorData), 0x05, counter);
      // Verifies as a server does: the signature covers the authenticatorData bytes followed by
      // SHA-256 of the exact clientDataJSON bytes.
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(key);
      verifier.update(authenticatorData);
      verifier.update(MessageDigest.getInstance("SHA-256").digest(clientData));
      assertTrue(verifier.verify(decode(response, "signature")));
      assertEquals("dXNlci0x", response.getString("userHandle"));
      assertEquals(counter, stored().getInt("counter"));
    }
  }

  @Test
  public void refusesWithItsOwnMessage() throws Exception {
    // Before any registration there is nothing to sign in with.
    assertError(NONE_STORED, host.play(SIGN_IN));
    host.play(REGISTER);
    // An allowCredentials list naming only an unknown id is refused even though a credential is
    // stored.
    assertError(NONE_STORED, host.play("authenticate {\"rpId\":\"portal.example\","
        + "\"challenge\":\"Yw\",\"allowCredentials\":[{\"id\":\"dW5rbm93bg\"}]}"));
    // A parent domain of the page's host is not its rpId either.
    assertError("No se pudo usar la huella en este sitio.",
        host.play(REGISTER.replace("\"portal.example\"", "\"example\"")));
    // The preferences entry stays while its key is gone; sign-in still reports none stored and the
    // counter stays 0.
    keyStore().deleteEntry(stored().getString("alias"));
    assertError(NONE_STORED, host.play(SIGN_IN));
    assertEquals(0, stored().getInt("counter"));

    ShadowBiometricManager biometrics = Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(false);
    assertError("Este teléfono no tiene desbloqueo con huella o rostro. Actívalo en los ajustes y "
        + "vuelve a intentarlo.", host.play(REGISTER));
    // After the WebView navigates to another origin, the same register call is refused.
    host.play("open https://other.example/");
    assertError("La huella solo está disponible dentro de RPS Payment.", host.play(REGISTER));
  }

  @Test
  public void cancelledPromptChangesNothing() throws Exception {
    // A "cancel" line makes PortalHost dismiss the prompt instead of touching the sensor; no key
    // and no credentials entry may remain.
    assertError(CANCELLED, host.play("cancel " + REGISTER));
    assertEquals(0, keyStore().size());
    assertFalse(prefs().contains("credentials"));

    host.play(REGISTER);
    host.play(SIGN_IN);
    assertError(CANCELLED, host.play("cancel " + SIGN_IN));
    // The cancelled sign-in leaves the counter at 1, the value left by the sign-in before it.
    assertEquals(1, stored().getInt("counter"));
  }

  @Test
  public void signsInWithTheFirstListedStoredIdElseTheLastUsed() throws Exception {
    String first = new JSONObject(host.play(REGISTER)).getString("id");
    String second = new JSONObject(host.play(REGISTER)).getString("id");
    // With no allowCredentials, the latest credential, here the second registration, is used.
    assertEquals(second, new JSONObject(host.play(SIGN_IN)).getString("id"));
    String listed = "authenticate {\"rpId\":\"portal.example\",\"challenge\":\"Yw\","
        + "\"allowCredentials\":[{\"id\":\"dW5rbm93bg\"},{\"id\":\"" + first + "\"},"
        + "{\"id\":\"" + second + "\"}]}";
    // The first listed id that is stored wins: the unknown id is skipped, and first comes before
    // second; afterwards first is the last used.
    assertEquals(first, new JSONObject(host.play(listed)).getString("id"));
    assertEquals(first, new JSONObject(host.play(SIGN_IN)).getString("id"));
  }

  private static void assertError(String message, String answer) throws Exception {
    assertEquals(message, new JSONObject(answer).getString("error"));
  }

  private static byte[] clientData(JSONObject response, String type, String challenge)
      throws Exception {
    byte[] raw = decode(response, "clientDataJSON");
    JSONObject clientData = new JSONObject(new String(raw, UTF_8));
    assertEquals(type, clientData.getString("type"));
    assertEquals(challenge, clientData.getString("challenge"));
    assertEquals("https://portal.example", clientData.getString("origin"));
    return raw;
  }

  /** SHA-256 of the rpId, the flags, then the big-endian counter. */
  private static void authData(ByteBuffer in, int flags, int counter) throws Exception {
    byte[] rpIdHash = new byte[32];
    in.get(rpIdHash);
    assertArrayEquals(
        MessageDigest.getInstance("SHA-256").digest("portal.example".getBytes(UTF_8)), rpIdHash);
    assertEquals(flags, in.get());
    assertEquals(counter, in.getInt());
  }

  /** One CBOR item of the kinds used here: integers, byte and text strings, and maps. */
  private static Object cbor(ByteBuffer in) {
    int head = in.get() & 0xff;
    // Reads only the argument forms the app writes: a value below 24 in the head, or 24 and one
    // unsigned following byte.
    long argument = (head & 0x1f) == 24 ? in.get() & 0xff : head & 0x1f;
    switch (head >> 5) {
      case 0: return argument;
      // Major type 1 holds -1 minus the argument, so argument 6 gives -7, the ES256 alg.
      case 1: return -1 - argument;
      case 2:
      case 3:
        byte[] bytes = new byte[(int) argument];
        in.get(bytes);
        return head >> 5 == 2 ? bytes : new String(bytes, UTF_8);
      case 5:
        Map<Object, Object> map = new HashMap<>();
        // Java evaluates arguments left to right, so the key is read before its value.
        for (long i = 0; i < argument; i++) map.put(cbor(in), cbor(in));
        return map;
      default: throw new AssertionError("Unexpected CBOR head " + head);
    }
  }

  private static byte[] decode(JSONObject json, String name) throws Exception {
    // The URL decoder accepts the unpadded base64url text that the bridge produces.
    return Base64.getUrlDecoder().decode(json.getString(name));
  }

  private static KeyStore keyStore() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // A KeyStore must be loaded before any entry is read; AndroidKeyStore takes null.
    store.load(null);
    return store;
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("rps_webauthn", Context.MODE_PRIVATE);
  }

  /** The one stored credential. */
  private static JSONObject stored() throws Exception {
    JSONObject all = new JSONObject(prefs().getString("credentials", "{}"));
    // Takes the first key in iteration order, so it only identifies a credential when exactly one
    // is stored.
    return all.getJSONObject(all.keys().next());
  }
}
