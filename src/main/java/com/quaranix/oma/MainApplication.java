/*
 * Sets up the app's React Native host and installs a handler for native crashes. The host loads
 * the "index" JS module with developer support off. It builds its packages from the autolinked
 * list plus the app's own bridge packages. onCreate registers two fonts, initialises the native
 * library loader and installs the crash handler, recording any Exception to Crashlytics instead of
 * throwing. getReactHost wraps the same ReactNativeHost instance.
 */
package com.quaranix.oma;

import app.update.AppUpdatePackage;

import securestore.SecureStorePackage;

import download.DownloadPackage;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.react.common.assets.ReactFontManager;
import com.facebook.soloader.SoLoader;
import com.masteratul.exceptionhandler.NativeExceptionHandlerIfc;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerModule;
import com.quaranix.oma.bridge.appActivity.AppActivityPackage;
import com.quaranix.oma.bridge.appReview.AppReviewPackage;
import com.quaranix.oma.bridge.customBarcodeGenerator.BarCodeGeneratorPackage;
import com.quaranix.oma.bridge.devLogin.DevLoginPackage;
import com.quaranix.oma.bridge.error.ErrorActivity;
import com.quaranix.oma.bridge.error.ErrorPackage;
import com.quaranix.oma.bridge.inAppBrowser.InAppBrowserPackage;

import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper;

import java.io.Serializable;
import java.util.List;

public final class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List getPackages() {
      List packages = new PackageList(this).getPackages();
      packages.add(new ErrorPackage());
      packages.add(new AppUpdatePackage());
      packages.add(new AppActivityPackage());
      packages.add(new BarCodeGeneratorPackage());
      packages.add(new DownloadPackage());
      packages.add(new SecureStorePackage());
      packages.add(new AppReviewPackage());
      packages.add(new InAppBrowserPackage());
      // DevLoginPackage is added for every package name except this one id, so that build exposes
      // no dev login module.
      if(!MainApplication.this.getPackageName().equals("com.elisa.moesl")){
        packages.add(new DevLoginPackage());
      }
      return packages;
    }


    // Hermes is fixed on here, while the new-architecture flag below comes from BuildConfig.
    @Override
    protected Boolean isHermesEnabled() {
      return true;
    }

    @Override
    protected boolean isNewArchEnabled() {
      return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
    }
  };

  @Override
  public ReactHost getReactHost() {
    return DefaultReactHost.getDefaultReactHost(getApplicationContext(), getReactNativeHost());
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }


  private void setupNativeExceptionHandler() {//for crashes caught by react-native-exception-handler
    ReactNativeExceptionHandlerModule.setNativeExceptionHandler(new NativeExceptionHandlerIfc() {
      @Override
      public void handleNativeException(Thread thread, Throwable e, Thread.UncaughtExceptionHandler defaultException) {
        // The crash is recorded first, so it is logged even if clearing the cache or starting the
        // error screen fails.
        ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(e);
        try {
          FileUtils.clearDirectory(getCacheDir());

          Intent intent = new Intent(MainApplication.this.getApplicationContext(), ErrorActivity.class);
          // NEW_TASK is needed because the activity is started from the application context, which
          // has no task of its own.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          Serializable cause = "";
          // The "cause" extra is the exception's cause, or an empty string when the exception or
          // its cause is null. Throwable is Serializable, so either value fits the extra.
          intent.putExtra("cause", (e == null || (cause = e.getCause()) == null) ? "" : cause);
          Serializable message = "";
          // "message" holds the exception's message, or an empty string when it has none.
          if (e != null && (message = e.getMessage()) == null) {
            message = "";
          }
          intent.putExtra("message", message);
          MainApplication.this.getApplicationContext().startActivity(intent);

        } catch (Exception handlerFailure) {
          // A failure inside the handler is recorded, so a failing cleanup or launch skips the
          // error screen and does not escape the handler.
          ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(handlerFailure);
        }
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      // JS styles refer to these fonts by the family names "OpenSans" and "Jost-Bold".
      ReactFontManager.getInstance().addCustomFont(this, "OpenSans", R.font.opensans);
      ReactFontManager.getInstance().addCustomFont(this, "Jost-Bold", R.font.jost_bold);

      // All setup steps share one try. If font registration throws, SoLoader initialisation and
      // crash-handler installation are skipped.
      SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
      setupNativeExceptionHandler();
    } catch (Exception e) {
      ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(e);
    }
  }
}
