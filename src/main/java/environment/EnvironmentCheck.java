package environment;

import android.os.Build;

/**
 * Tells whether Google Play flows cannot run here: Huawei devices ship without Google Play.
 */
public final class EnvironmentCheck {
  public static boolean isRestricted() {
    return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
  }
}
