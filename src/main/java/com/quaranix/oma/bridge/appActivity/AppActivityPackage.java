/*
 * Gives React Native a one-element list holding a new AppActivityModule bound to the context
 * passed in, and an empty list of view managers.
 */
package com.quaranix.oma.bridge.appActivity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers AppActivityModule with React Native; it adds no views.
 */
public final class AppActivityPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    // A fresh module is built on each call; the singleton list cannot be changed.
    return Collections.singletonList(new AppActivityModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
