/*
 * Plugs the focus wrapper into React Native's package list: createViewManagers returns a one-item
 * list with a new AccessibleFocusViewManager, and createNativeModules returns an empty list.
 */
package com.evroto.components;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the AccessibleFocusView view manager; it adds no modules.
 */
public final class AccessibleFocusViewPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    // Each call builds a new manager, so callers do not share one instance.
    return Collections.singletonList(new AccessibleFocusViewManager());
  }
}
