/*
 * Keeps the latest authenticate call's crypto object, executor and callback in static fields, so
 * touchWithEnrolledFinger() answers only that prompt.
 */
package app.privitia.device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.concurrent.Executor;

/**
 * Stand-in for the fingerprint sensor: Robolectric's prompt, whose success here hands back the
 * CryptoObject that the prompt was given, as a real sensor does. Errors stay Robolectric's own.
 */
@Implements(BiometricPrompt.class)
public class SensorBiometricPrompt extends ShadowBiometricPrompt {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  @Override
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    SensorBiometricPrompt.crypto = crypto;
    SensorBiometricPrompt.executor = executor;
    SensorBiometricPrompt.callback = callback;
    super.authenticate(crypto, cancel, executor, callback);
  }

  /** The user touches the sensor with an enrolled finger. */
  public static void touchWithEnrolledFinger() {
    executor.execute(() -> callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
        crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
  }
}
