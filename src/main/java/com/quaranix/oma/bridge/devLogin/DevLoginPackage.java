/*
 * Registers DevLoginModule as this package's single native module, with no view managers, so React
 * Native can expose it to JS.
 */
package com.quaranix.oma.bridge.devLogin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public final class DevLoginPackage implements ReactPackage {

  @Override
  public List createNativeModules(final ReactApplicationContext reactContext) {
    return Collections.singletonList(new DevLoginModule(reactContext));
  }

  @Override
  public List createViewManagers(final ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

}
