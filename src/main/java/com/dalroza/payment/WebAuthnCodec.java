package com.dalroza.payment;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;

import org.json.JSONObject;

/**
 * The output of a WebAuthn platform authenticator, in the JSON form of a PublicKeyCredential that
 * the portal page hands to its server.
 */
final class WebAuthnCodec {
  private static final int FLAG_UP = 0x01;
  private static final int FLAG_UV = 0x04;
  private static final int FLAG_AT = 0x40;
  private static final int URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

  /** Signs authenticatorData || SHA-256(clientDataJSON) with the credential's private key. */
  interface Signer {
    byte[] sign(byte[] data) throws Exception;
  }

  private WebAuthnCodec() {}

  static String b64url(byte[] bytes) {
    return Base64.encodeToString(bytes, URL);
  }

  static byte[] b64urlDecode(String text) {
    return Base64.decode(text, URL);
  }

  /** A null aaguid is the all-zero AAGUID of an authenticator that makes no attestation. */
  static String registrationJson(ECPublicKey publicKey, byte[] aaguid, String rpId, String origin,
      String challenge, byte[] credentialId, byte[] userHandle) throws Exception {
    ByteArrayOutputStream authData = authData(rpId, FLAG_UP | FLAG_UV | FLAG_AT, 0);
    authData.write(aaguid == null ? new byte[16] : aaguid);
    authData.write(ByteBuffer.allocate(2).putShort((short) credentialId.length).array());
    authData.write(credentialId);
    // COSE EC2 key in the canonical order of its labels: kty 2, alg -7 (ES256), crv 1 (P-256), x, y.
    head(authData, 5, 5);
    head(authData, 0, 1);
    head(authData, 0, 2);
    head(authData, 0, 3);
    head(authData, 1, 6);
    head(authData, 1, 0);
    head(authData, 0, 1);
    head(authData, 1, 1);
    bytes(authData, coordinate(publicKey.getW().getAffineX()));
    head(authData, 1, 2);
    bytes(authData, coordinate(publicKey.getW().getAffineY()));

    ByteArrayOutputStream attestation = new ByteArrayOutputStream();
    head(attestation, 5, 3);
    text(attestation, "fmt");
    text(attestation, "none");
    text(attestation, "attStmt");
    head(attestation, 5, 0);
    text(attestation, "authData");
    bytes(attestation, authData.toByteArray());

    JSONObject response = new JSONObject();
    response.put("clientDataJSON", b64url(clientData("webauthn.create", challenge, origin)));
    response.put("attestationObject", b64url(attestation.toByteArray()));
    response.put("userHandle", b64url(userHandle));
    return credential(credentialId, response);
  }

  static String assertionJson(Signer signer, String rpId, String origin, String challenge,
      byte[] credentialId, byte[] userHandle, int counter) throws Exception {
    byte[] authData = authData(rpId, FLAG_UP | FLAG_UV, counter).toByteArray();
    byte[] clientData = clientData("webauthn.get", challenge, origin);
    byte[] signed = ByteBuffer.allocate(authData.length + 32)
        .put(authData)
        .put(MessageDigest.getInstance("SHA-256").digest(clientData))
        .array();

    JSONObject response = new JSONObject();
    response.put("clientDataJSON", b64url(clientData));
    response.put("authenticatorData", b64url(authData));
    response.put("signature", b64url(signer.sign(signed)));
    response.put("userHandle", b64url(userHandle));
    return credential(credentialId, response);
  }

  private static String credential(byte[] credentialId, JSONObject response) throws Exception {
    String id = b64url(credentialId);
    JSONObject credential = new JSONObject();
    credential.put("id", id);
    credential.put("rawId", id);
    credential.put("type", "public-key");
    credential.put("authenticatorAttachment", "platform");
    credential.put("response", response);
    credential.put("clientExtensionResults", new JSONObject());
    return credential.toString();
  }

  private static byte[] clientData(String type, String challenge, String origin) throws Exception {
    JSONObject clientData = new JSONObject();
    clientData.put("type", type);
    clientData.put("challenge", challenge);
    clientData.put("origin", origin);
    return clientData.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** SHA-256(rpId), the flags byte and the 4-byte big-endian signature counter. */
  private static ByteArrayOutputStream authData(String rpId, int flags, int counter)
      throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)));
    out.write(flags);
    out.write(ByteBuffer.allocate(4).putInt(counter).array());
    return out;
  }

  /** An affine coordinate as exactly 32 unsigned big-endian bytes. */
  private static byte[] coordinate(BigInteger value) {
    byte[] raw = value.toByteArray();
    byte[] fixed = new byte[32];
    int length = Math.min(raw.length, 32);
    System.arraycopy(raw, raw.length - length, fixed, 32 - length, length);
    return fixed;
  }

  private static void text(ByteArrayOutputStream out, String value) {
    byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
    head(out, 3, utf8.length);
    out.write(utf8, 0, utf8.length);
  }

  private static void bytes(ByteArrayOutputStream out, byte[] value) {
    head(out, 2, value.length);
    out.write(value, 0, value.length);
  }

  /**
   * A CBOR item head: the major type (0 unsigned, 1 negative, 2 bytes, 3 text, 5 map) and its
   * argument, which is the value, -1 - the value, or the length.
   */
  private static void head(ByteArrayOutputStream out, int major, int argument) {
    // Every argument here is below 256: a credential id of 32 bytes, authData of 164.
    if (argument < 24) {
      out.write(major << 5 | argument);
    } else {
      out.write(major << 5 | 24);
      out.write(argument);
    }
  }
}
