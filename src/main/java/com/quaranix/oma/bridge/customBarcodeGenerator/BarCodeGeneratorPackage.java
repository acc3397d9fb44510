/*
 * Gives React Native a one-element list holding a new BarCodeGeneratorModule bound to the context
 * passed in, and an empty list of view managers.
 */
package com.quaranix.oma.bridge.customBarcodeGenerator;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers BarCodeGeneratorModule with React Native; it adds no views.
 */
public final class BarCodeGeneratorPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    // A fresh module is built on each call; the singleton list cannot be changed by the host.
    return Collections.singletonList(new BarCodeGeneratorModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
