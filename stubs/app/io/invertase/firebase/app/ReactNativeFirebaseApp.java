// Stand-in for React Native Firebase's app holder (not served here): it keeps the application
// context that ReactNativeFirebaseAppInitProvider hands it when the app starts.
package io.invertase.firebase.app;

import android.content.Context;

public final class ReactNativeFirebaseApp {
  private static Context applicationContext;

  public static void setApplicationContext(Context context) {
    applicationContext = context;
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }
}
