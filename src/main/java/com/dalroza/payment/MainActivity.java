package com.dalroza.payment;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

/** The launcher: the portal in a WebView, with the fingerprint bridge installed for its page. */
public final class MainActivity extends FragmentActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // The page calls RpsBiometric.register and .authenticate, and is answered through
    // window.__rpsBiometricResult.
    webView.addJavascriptInterface(new RpsBiometricBridge(this, webView), "RpsBiometric");
    setContentView(webView);
    webView.loadUrl("https://portal.example");
  }
}
