/*
 * Checks what MainApplication sets up at start: custom fonts in ReactFontManager, a native
 * exception handler owned by the app, and the exact order of its React packages. It also checks
 * the module names React reports once it is started. A second test builds the application on a
 * base context with another package name and checks that the list then ends before
 * DevLoginPackage.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.common.assets.ReactFontManager;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerModule;

import example.AppHost;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  /**
   * getPackages is protected on ReactNativeHost, so it is called reflectively. The packages are
   * mapped to class names so the order can be compared as strings.
   */
  private static List<String> packages(MainApplication app) {
    List<?> packages = ReflectionHelpers.callInstanceMethod(ReactNativeHost.class, app.getReactNativeHost(), "getPackages");
    return packages.stream().map(p -> p.getClass().getName()).collect(Collectors.toList());
  }

  @Test
  public void startRegistersFontsAndHandlerAndListsPackagesInOrder() throws Exception {
    AppHost host = new AppHost();
    MainApplication app = (MainApplication) host.app;
    // The font cache is emptied first, so the check afterwards proves that onCreate itself added
    // the two fonts.
    Map<String, ?> fonts = ReflectionHelpers.getField(ReactFontManager.getInstance(), "customTypefaceCache");
    fonts.clear();
    app.onCreate();
    assertTrue(fonts.containsKey("OpenSans") && fonts.containsKey("Jost-Bold"));
    // this$0 is the field through which an inner or anonymous class refers to its outer instance,
    // so assertSame shows the handler was created inside this app object.
    Object handler = ReflectionHelpers.getStaticField(ReactNativeExceptionHandlerModule.class, "nativeExceptionHandler");
    assertSame(app, ReflectionHelpers.getField(handler, "this$0"));
    // assertEquals on lists compares element by element, so any reordering, extra package or
    // missing package fails.
    assertEquals(List.of("com.facebook.react.shell.MainReactPackage",
        "com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage",
        "com.evroto.components.AccessibleFocusViewPackage", "com.quaranix.oma.bridge.error.ErrorPackage",
        "app.update.AppUpdatePackage", "com.quaranix.oma.bridge.appActivity.AppActivityPackage",
        "com.quaranix.oma.bridge.customBarcodeGenerator.BarCodeGeneratorPackage", "download.DownloadPackage",
        "securestore.SecureStorePackage", "com.quaranix.oma.bridge.appReview.AppReviewPackage",
        "com.quaranix.oma.bridge.inAppBrowser.InAppBrowserPackage",
        "com.quaranix.oma.bridge.devLogin.DevLoginPackage"), packages(app));
    // containsAll ignores order and extra names, so core React modules may also be present.
    assertTrue(host.startReact().containsAll(List.of("ReactNativeExceptionHandler", "ErrorTracker", "AppUpdate",
        "AppActivity", "BarcodeQRCodeGenerator", "FileDownloadModule", "MoeBiometrics", "AppReview", "InAppBrowser",
        "DevLogin")));
  }

  @Test
  public void storeBuildLeavesDevLoginOut() {
    MainApplication store = new MainApplication();
    // attachBaseContext is protected on ContextWrapper, hence the reflective call; the anonymous
    // wrapper changes only the package name it reports.
    ReflectionHelpers.callInstanceMethod(ContextWrapper.class, store, "attachBaseContext",
        ClassParameter.from(Context.class, new ContextWrapper(org.robolectric.RuntimeEnvironment.getApplication()) {
          @Override
          public String getPackageName() {
            return "com.elisa.moesl";
          }
        }));
    List<String> packages = packages(store);
    // Only the last element is checked: with this package name the list ends at
    // InAppBrowserPackage rather than DevLoginPackage.
    assertEquals("com.quaranix.oma.bridge.inAppBrowser.InAppBrowserPackage", packages.get(packages.size() - 1));
  }
}
