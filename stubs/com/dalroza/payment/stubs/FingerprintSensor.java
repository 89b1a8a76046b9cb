package com.dalroza.payment.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's fingerprint sensor: a shadow of the platform BiometricPrompt, registered
 * in robolectric.properties. A prompt stays open until the user touches the sensor or cancels, and
 * success hands back the CryptoObject that the prompt was given, as a phone does (Robolectric's own
 * shadow answers with none).
 */
@Implements(BiometricPrompt.class)
public final class FingerprintSensor {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  protected void authenticate(CancellationSignal cancel, Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    authenticate(null, cancel, executor, callback);
  }

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    FingerprintSensor.crypto = crypto;
    FingerprintSensor.executor = executor;
    FingerprintSensor.callback = callback;
  }

  /** Whether a prompt waits for the user. */
  public static boolean prompting() {
    return callback != null;
  }

  /** An enrolled finger on the sensor. */
  public static void touch() {
    BiometricPrompt.AuthenticationCallback answer = callback;
    BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
        crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    end().execute(() -> answer.onAuthenticationSucceeded(result));
  }

  /** The user dismisses the prompt. */
  public static void cancel() {
    BiometricPrompt.AuthenticationCallback answer = callback;
    end().execute(() -> answer.onAuthenticationError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado"));
  }

  /** Closes the prompt and returns the executor that its answer runs on. */
  private static Executor end() {
    Executor answers = executor;
    reset();
    return answers;
  }

  public static void reset() {
    crypto = null;
    executor = null;
    callback = null;
  }
}
