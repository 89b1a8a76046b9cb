package com.dalroza.payment.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalroza.payment.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone and the portal page: starts MainActivity under Robolectric, on a phone with
 * a strong fingerprint enrolled and the stand-ins above, then plays the page's calls one line at a
 * time (see the README). Run it with -Dtest=PortalHost -Dpage=FILE; the tests drive the app through
 * start and play.
 */
@RunWith(RobolectricTestRunner.class)
public final class PortalHost {
  private WebView webView;

  @Test
  public void play() throws Exception {
    start();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
      String answer = line.isBlank() ? null : play(line);
      if (answer != null) System.out.println(answer);
    }
  }

  /** Starts the app with no keys and no prompt open. */
  public void start() {
    DeviceKeyStore.install();
    FingerprintSensor.reset();
    ShadowBiometricManager biometrics = Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(true);
    biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Plays one line: "open URL", "register OPTIONS", "authenticate OPTIONS", or "cancel METHOD
   * OPTIONS". Returns the JSON string that reached window.__rpsBiometricResult, or null for open.
   */
  public String play(String line) throws Exception {
    String[] words = line.trim().split(" ", 2);
    if (words[0].equals("open")) {
      webView.loadUrl(words[1]);
      return null;
    }
    boolean cancel = words[0].equals("cancel");
    String[] call = cancel ? words[1].split(" ", 2) : words;
    ShadowWebView page = shadowOf(webView);
    // Cleared first, so that the next script the app evaluates is this call's answer.
    webView.evaluateJavascript("", null);
    Object bridge = page.getJavascriptInterface("RpsBiometric");
    bridge.getClass().getMethod(call[0], String.class).invoke(bridge, call[1]);
    // The bridge works on its own thread and posts to the UI thread, which this one is.
    long deadline = System.currentTimeMillis() + 10_000;
    while (page.getLastEvaluatedJavascript().isEmpty()) {
      if (System.currentTimeMillis() > deadline) throw new IllegalStateException("No answer: " + line);
      shadowOf(Looper.getMainLooper()).idle();
      if (FingerprintSensor.prompting()) {
        if (cancel) FingerprintSensor.cancel(); else FingerprintSensor.touch();
      }
      Thread.sleep(5);
    }
    String script = page.getLastEvaluatedJavascript();
    String literal = script.substring(
        script.indexOf("__rpsBiometricResult(") + "__rpsBiometricResult(".length(),
        script.length() - 1);
    return new JSONArray("[" + literal + "]").getString(0);
  }
}
