// Host stand-in for the device's biometric sensor and system prompt: authenticate keeps the
// prompt's request, and the user's answer (a recognised finger, cancel, lockout) is given to its
// callback with the crypto object it asked to unlock.
package host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class ShadowFingerPrompt {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    ShadowFingerPrompt.crypto = crypto;
    ShadowFingerPrompt.executor = executor;
    ShadowFingerPrompt.callback = callback;
  }

  public static boolean isShowing() {
    return callback != null;
  }

  /** The user's finger is recognised. */
  public static void succeed() {
    BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
        BiometricPrompt.AuthenticationResult.class,
        ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
        ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    BiometricPrompt.AuthenticationCallback answered = callback;
    callback = null;
    executor.execute(() -> answered.onAuthenticationSucceeded(result));
  }

  /** The prompt ends with an error, such as the user cancelling it or a lockout. */
  public static void error(int code, String message) {
    BiometricPrompt.AuthenticationCallback answered = callback;
    callback = null;
    executor.execute(() -> answered.onAuthenticationError(code, message));
  }
}
