package com.facebook.react;

import com.evroto.components.AccessibleFocusViewPackage;
import com.facebook.react.shell.MainReactPackage;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked package list: React Native's main package, then one package for each native
 * dependency of the app, as React Native's autolinking writes it.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new ReactNativeExceptionHandlerPackage(),
      new AccessibleFocusViewPackage()
    ));
  }
}
