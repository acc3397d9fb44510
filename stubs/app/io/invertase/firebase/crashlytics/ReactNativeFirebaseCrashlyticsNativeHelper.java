// Stand-in for React Native Firebase's Crashlytics native helper (not served here): it records
// each exception to the device log instead of sending it to Crashlytics.
package io.invertase.firebase.crashlytics;

import android.util.Log;

public final class ReactNativeFirebaseCrashlyticsNativeHelper {
  public static void recordNativeException(Throwable exception) {
    Log.e("Crashlytics", "Recorded native exception", exception);
  }
}
