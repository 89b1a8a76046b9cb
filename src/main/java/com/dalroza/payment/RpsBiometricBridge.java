/*
 * Lets JavaScript in a WebView register and use passkey-style credentials backed by P-256 signing
 * keys in the Android keystore, with a biometric prompt as the user check. Each JavaScript call is
 * queued on one worker thread. That thread checks the page host and relying-party id, creates or
 * loads the key, shows the prompt on the UI thread and waits for it, then posts a JSON string back
 * to window.__rpsBiometricResult. Credential records (alias, user handle, rpId, counter, key
 * strength) live as a JSON map in private SharedPreferences, keyed by base64url credential id,
 * next to the id used last. Failures come back to the page as {"error": message} strings, not as
 * thrown exceptions.
 */
package com.dalroza.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RpsBiometricBridge {
  private static final String PREFS = "rps_webauthn";
  private static final String KEY_CREDS = "credentials";
  private static final String KEY_LAST = "last";
  /**
   * Authenticator flags passed both to canAuthenticate and to setAllowedAuthenticators.
   */
  private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;
  private static final int WEAK = BiometricManager.Authenticators.BIOMETRIC_WEAK;

  private final FragmentActivity activity;
  private final WebView webView;
  private final Executor main;
  /**
   * A single thread runs register and authenticate calls one at a time, in the order they arrive,
   * so two read-modify-write cycles on the stored map never interleave. The blocking waits on
   * prompt and URL futures also stay off the UI thread, which must stay free to complete them.
   */
  private final Executor worker = Executors.newSingleThreadExecutor();

  RpsBiometricBridge(FragmentActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    // WebView access and BiometricPrompt both have to run on the UI thread, so every such step is
    // posted through this executor.
    this.main = activity::runOnUiThread;
  }

  /**
   * Returns at once to the JavaScript caller; the outcome arrives later through finish.
   */
  @JavascriptInterface
  public void register(String options) {
    worker.execute(() -> finish(registerBlocking(options)));
  }

  @JavascriptInterface
  public void authenticate(String options) {
    worker.execute(() -> finish(authenticateBlocking(options)));
  }

  private void finish(String result) {
    // Quoting turns the result into a JavaScript string literal, so quotes or newlines in the JSON
    // cannot break the evaluated expression; the page receives a string it must parse itself.
    String literal = JSONObject.quote(result);
    main.execute(() -> {
      if (webView == null) return;
      // If the page has not defined the callback, the && short-circuits and the result is dropped
      // without error.
      webView.evaluateJavascript(
          "window.__rpsBiometricResult && window.__rpsBiometricResult(" + literal + ")",
          null);
    });
  }

  private String registerBlocking(String options) {
    // Declared outside the try so both catch blocks can delete a key that was generated before the
    // failure.
    String alias = null;
    try {
      String page = currentPageUrl();
      assertPortal(page);
      requireBiometricHardware();
      JSONObject opts = new JSONObject(options);
      JSONObject rp = opts.getJSONObject("rp");
      String rpId = rp.getString("id");
      assertRp(rpId, page);

      byte[] credentialId = randomId();
      String credentialIdB64 = WebAuthnCodec.b64url(credentialId);
      alias = aliasFor(credentialIdB64);

      // The returned flag says whether the key is bound to strong biometrics. The prompt accepts
      // weak biometrics only when it is not. The prompt gates registration, because reading the
      // public key below needs no authentication.
      boolean strong = createKey(alias);
      prompt("Activar huella en este teléfono", !strong);
      ECPublicKey publicKey = publicKey(alias);
      String attestation = WebAuthnCodec.registrationJson(
          publicKey,
          null,
          rpId,
          origin(page),
          opts.getString("challenge"),
          credentialId,
          WebAuthnCodec.b64urlDecode(opts.getJSONObject("user").getString("id")));

      // The counter starts at 0, so the first assertion reports 1.
      JSONObject stored = new JSONObject();
      stored.put("alias", alias);
      stored.put("userHandle", opts.getJSONObject("user").getString("id"));
      stored.put("rpId", rpId);
      stored.put("counter", 0);
      stored.put("strong", strong);
      JSONObject all = loadCreds();
      all.put(credentialIdB64, stored);
      // Also records this id as the last one, which authenticate falls back to when the page sends
      // no allowCredentials.
      saveCreds(all, credentialIdB64);
      return attestation;
    } catch (UserMessage e) {
      // Preferences are written only after every earlier step succeeds, so on failure removing the
      // keystore entry leaves no half-registered credential.
      deleteKey(alias);
      return error(e.getMessage());
    } catch (Exception e) {
      deleteKey(alias);
      return error("No se pudo activar la huella en este teléfono.");
    }
  }

  private String authenticateBlocking(String options) {
    try {
      String page = currentPageUrl();
      assertPortal(page);
      requireBiometricHardware();
      JSONObject opts = new JSONObject(options);
      String rpId = opts.getString("rpId");
      assertRp(rpId, page);

      JSONObject stored = selectCredential(opts.optJSONArray("allowCredentials"), rpId);
      if (stored == null) {
        return error("No hay una huella activada en este teléfono. Entra con tu contraseña y actívala.");
      }
      String credentialIdB64 = stored.getString("id");
      // Example: a stored counter of 4 makes this assertion report 5. The 5 is persisted only
      // after signing succeeds, so a failed attempt reuses the same number next time.
      int counter = stored.optInt("counter", 0) + 1;
      byte[] userHandle = WebAuthnCodec.b64urlDecode(stored.getString("userHandle"));

      // The codec supplies the bytes to sign; a record with no "strong" field is treated as
      // strong.
      String assertion = WebAuthnCodec.assertionJson(
          data -> sign(stored.getString("alias"), stored.optBoolean("strong", true), data),
          rpId,
          origin(page),
          opts.getString("challenge"),
          WebAuthnCodec.b64urlDecode(credentialIdB64),
          userHandle,
          counter);

      stored.put("counter", counter);
      // match() copied the id into the record; it is removed again because the map key already
      // holds it.
      stored.remove("id");
      // Reloads from preferences and overwrites only this entry.
      JSONObject all = loadCreds();
      all.put(credentialIdB64, stored);
      saveCreds(all, credentialIdB64);
      return assertion;
    } catch (UserMessage e) {
      return error(e.getMessage());
    } catch (Exception e) {
      return error("No se pudo verificar la huella.");
    }
  }

  private byte[] sign(String alias, boolean strong, byte[] data) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    PrivateKey key = (PrivateKey) store.getKey(alias, null);
    if (key == null) {
      throw new UserMessage("No hay una huella activada en este teléfono. Entra con tu contraseña y actívala.");
    }
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(key);
    // A strong key needs authentication on every use, so the Signature is unlocked through a
    // CryptoObject, and the instance returned in the result is the one used to sign.
    if (strong && can(STRONG)) {
      BiometricPrompt.AuthenticationResult result = prompt("Entrar con huella", false, signature);
      Signature signed = result.getCryptoObject() == null ? null : result.getCryptoObject().getSignature();
      if (signed == null) {
        throw new UserMessage("No se pudo usar la huella de este teléfono.");
      }
      signed.update(data);
      return signed.sign();
    }
    // Otherwise a prompt that accepts weak biometrics serves as the presence check, and the
    // Signature initialised above signs directly.
    prompt("Entrar con huella", true, null);
    signature.update(data);
    return signature.sign();
  }

  /**
   * Tries a strong-biometric key first and otherwise makes a key with no authentication
   * requirement. Example: a device whose biometrics pass only the WEAK check skips straight to the
   * second generate and returns false.
   */
  private boolean createKey(String alias) throws Exception {
    deleteKey(alias);
    if (can(STRONG)) {
      try {
        generate(alias, true);
        return true;
      } catch (Exception ignored) {
        if (!can(WEAK)) {
          throw new UserMessage("Activa el desbloqueo con huella o rostro en los ajustes del teléfono y vuelve a intentarlo.");
        }
      }
    } else if (!can(WEAK)) {
      throw new UserMessage(unavailableMessage());
    }
    generate(alias, false);
    return false;
  }

  private void generate(String alias, boolean strong) throws Exception {
    KeyPairGenerator generator =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
    KeyGenParameterSpec.Builder spec =
        new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(strong);
    if (strong) {
      // Enrolling a new fingerprint or face makes the key permanently unusable; the next initSign
      // throws, and the caller reports its generic failure.
      spec.setInvalidatedByBiometricEnrollment(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // A timeout of 0 with strong biometrics means each signing operation needs its own
        // authentication.
        spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
      } else {
        // -1 is the older way of asking for authentication on every use.
        spec.setUserAuthenticationValidityDurationSeconds(-1);
      }
    }
    generator.initialize(spec.build());
    generator.generateKeyPair();
  }

  private ECPublicKey publicKey(String alias) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // The keystore stores the generated public key in a certificate under the same alias.
    return (ECPublicKey) store.getCertificate(alias).getPublicKey();
  }

  private void prompt(String title, boolean weakAllowed) throws Exception {
    prompt(title, weakAllowed, null);
  }

  /**
   * Blocks the calling worker thread until the UI-thread callback completes the future or two
   * minutes pass.
   */
  private BiometricPrompt.AuthenticationResult prompt(
      String title, boolean weakAllowed, Signature signature) throws Exception {
    // A weak request always uses WEAK; a strong one uses STRONG when available and otherwise
    // degrades to WEAK.
    int authenticators =
        weakAllowed ? WEAK : (can(STRONG) ? STRONG : WEAK);
    if (!can(authenticators)) {
      throw new UserMessage(unavailableMessage());
    }
    CompletableFuture<BiometricPrompt.AuthenticationResult> future = new CompletableFuture<>();
    main.execute(() -> {
      BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
        // Only success and hard errors complete the future; a rejected finger is not handled here,
        // so the prompt stays open for another try.
        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
          future.complete(result);
        }
        @Override public void onAuthenticationError(int code, CharSequence text) {
          future.completeExceptionally(new UserMessage(messageFor(code)));
        }
      };
      try {
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, main, callback);
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("RPS Payment")
            .setSubtitle(title)
            .setNegativeButtonText("Cancelar")
            .setAllowedAuthenticators(authenticators)
            .build();
        // A CryptoObject is passed only with STRONG, since weak authenticators cannot unlock
        // keystore operations.
        if (signature != null && authenticators == STRONG) {
          biometricPrompt.authenticate(info, new BiometricPrompt.CryptoObject(signature));
        } else {
          biometricPrompt.authenticate(info);
        }
      } catch (Exception e) {
        future.completeExceptionally(new UserMessage("No se pudo abrir el desbloqueo con huella. Actualiza Android System WebView y vuelve a intentarlo."));
      }
    });
    try {
      return future.get(2, TimeUnit.MINUTES);
    } catch (ExecutionException e) {
      // Keeps the user-facing text of a UserMessage; any other cause becomes the generic message.
      Throwable cause = e.getCause() == null ? e : e.getCause();
      if (cause instanceof UserMessage) throw (UserMessage) cause;
      throw new UserMessage("No se pudo usar la huella de este teléfono.");
    } catch (TimeoutException e) {
      throw new UserMessage("Se agotó el tiempo para confirmar la huella.");
    }
  }

  private void requireBiometricHardware() {
    if (!can(STRONG) && !can(WEAK)) {
      throw new UserMessage(unavailableMessage());
    }
  }

  /**
   * Asks the WEAK check again only to tell "nothing enrolled" apart from every other unavailable
   * status.
   */
  private String unavailableMessage() {
    int status = BiometricManager.from(activity).canAuthenticate(WEAK);
    if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
      return "Activa el desbloqueo con huella o rostro en los ajustes del teléfono y vuelve a intentarlo.";
    }
    return "Este teléfono no tiene desbloqueo con huella o rostro. Actívalo en los ajustes y vuelve a intentarlo.";
  }

  private String messageFor(int code) {
    if (code == BiometricPrompt.ERROR_USER_CANCELED
        || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
        || code == BiometricPrompt.ERROR_CANCELED) {
      return "Se canceló el desbloqueo con huella.";
    }
    if (code == BiometricPrompt.ERROR_NO_BIOMETRICS
        || code == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL
        || code == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
      return "Activa el desbloqueo con huella o rostro en los ajustes del teléfono y vuelve a intentarlo.";
    }
    if (code == BiometricPrompt.ERROR_LOCKOUT || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
      return "Demasiados intentos. Espera un momento o entra con tu contraseña.";
    }
    return "No se pudo usar la huella de este teléfono.";
  }

  private boolean can(int authenticators) {
    return BiometricManager.from(activity).canAuthenticate(authenticators)
        == BiometricManager.BIOMETRIC_SUCCESS;
  }

  /**
   * The first allowed id that exists and matches rpId wins. A list with no match, including an
   * empty one, returns null without falling back to the last-used id; only an absent list uses
   * that fallback.
   */
  private JSONObject selectCredential(JSONArray requested, String rpId) throws Exception {
    JSONObject all = loadCreds();
    if (requested != null) {
      for (int i = 0; i < requested.length(); i++) {
        JSONObject allowed = requested.getJSONObject(i);
        JSONObject match = match(all, allowed.optString("id", ""), rpId);
        if (match != null) return match;
      }
      return null;
    }
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return match(all, prefs.getString(KEY_LAST, ""), rpId);
  }

  /**
   * Adds the id into the returned record, which is the same object held in the map.
   */
  private JSONObject match(JSONObject all, String id, String rpId) throws Exception {
    if (id == null || id.isEmpty() || !all.has(id)) return null;
    JSONObject stored = all.getJSONObject(id);
    if (!rpId.equals(stored.optString("rpId"))) return null;
    stored.put("id", id);
    return stored;
  }

  /**
   * Returns null when the WebView is missing, the lookup throws, or five seconds pass; hostOf then
   * yields "" and assertPortal rejects the call.
   */
  private String currentPageUrl() {
    CompletableFuture<String> url = new CompletableFuture<>();
    main.execute(() -> {
      try {
        url.complete(webView == null ? null : webView.getUrl());
      } catch (RuntimeException e) {
        url.completeExceptionally(e);
      }
    });
    try {
      return url.get(5, TimeUnit.SECONDS);
    } catch (Exception ignored) {
      return null;
    }
  }

  private void assertPortal(String page) {
    String host = hostOf(page);
    // Only pages whose host equals the host of this fixed URL, ignoring case, may use the bridge.
    String expected = hostOf("https://portal.example");
    if (!host.equalsIgnoreCase(expected)) {
      throw new UserMessage("La huella solo está disponible dentro de RPS Payment.");
    }
  }

  private void assertRp(String rpId, String page) {
    // The rpId must equal the page host exactly, ignoring case. Example: a page on pay.site.test
    // with rpId site.test is rejected.
    if (rpId == null || !rpId.equalsIgnoreCase(hostOf(page))) {
      throw new UserMessage("No se pudo usar la huella en este sitio.");
    }
  }

  private String origin(String page) {
    Uri uri = Uri.parse(page == null ? "" : page);
    String base = uri.getScheme() + "://" + uri.getHost();
    int port = uri.getPort();
    if (port <= 0 || port == 443 || port == 80) return base;
    return base + ":" + port;
  }

  private static String hostOf(String url) {
    if (url == null) return "";
    String host = Uri.parse(url).getHost();
    return host == null ? "" : host;
  }

  private JSONObject loadCreds() {
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try {
      // Unparseable stored JSON yields an empty map, and the next save replaces it.
      return new JSONObject(prefs.getString(KEY_CREDS, "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * apply writes to disk in the background, but SharedPreferences updates its in-memory copy at
   * once, so the next load on the worker sees the change.
   */
  private void saveCreds(JSONObject all, String lastId) {
    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_CREDS, all.toString())
        .putString(KEY_LAST, lastId)
        .apply();
  }

  private void deleteKey(String alias) {
    if (alias == null) return;
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      store.deleteEntry(alias);
    } catch (Exception ignored) {
      // There is nothing else to clean up at this point.
    }
  }

  private static byte[] randomId() {
    // The 32 random bytes become the credential id sent to the server and, through aliasFor, the
    // keystore alias.
    byte[] id = new byte[32];
    new SecureRandom().nextBytes(id);
    return id;
  }

  private static String aliasFor(String credentialId) {
    // Example: id "a-b_c" gives alias "rps-wa-amubc".
    return "rps-wa-" + credentialId.replace("-", "m").replace("_", "u");
  }

  private static String error(String message) {
    // Same {"error": ...} shape for every failure, with the message quoted as a JSON string.
    return "{\"error\":" + JSONObject.quote(message) + "}";
  }

  /**
   * Its message is shown to the user as is; any other exception is replaced by the caller's
   * generic text.
   */
  private static final class UserMessage extends RuntimeException {
    UserMessage(String message) {
      super(message);
    }
  }
}
