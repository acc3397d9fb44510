/*
 * Gives React Native a one-element list holding a new BiometricModule, taken from the bridge
 * package, bound to the context passed in, and an empty list of view managers.
 */
package securestore;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quaranix.oma.bridge.biometric.BiometricModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers BiometricModule with React Native; it adds no views.
 */
public final class SecureStorePackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    // A fresh module is built on each call; the singleton list cannot be changed.
    return Collections.singletonList(new BiometricModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
