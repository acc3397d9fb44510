/*
 * Exposes update checks to JS as AppUpdate. checkUpdate stores its promise in a field and takes
 * the Play update path when Play services exist and the environment is not restricted. On that
 * path the promise is resolved later with the controller's result, converted to a map. Otherwise
 * it builds a HuaweiAppInfoFetcher. isBelowMinimum compares the running SDK level with the app's
 * minSdkVersion.
 */
package com.quaranix.oma.bridge.appUpdate;

import app.update.AppUpdateMessage;
import app.update.HuaweiAppInfoFetcher;
import app.update.PlayUpdateController;

import environment.EnvironmentCheck;

import android.app.Activity;
import android.os.Build;

import kotlin.Unit;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Objects;

public final class AppUpdateModule extends ReactContextBaseJavaModule {
  /**
   * Holds the promise of the latest checkUpdate call. Each call replaces it, and
   * callbackFromTheUpdate resolves whatever is stored when a result arrives.
   */
  private Promise updateCallback;

  public AppUpdateModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "AppUpdate";
  }

  @ReactMethod
  public final void checkUpdate(Promise promise) {
    this.updateCallback = promise;
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    int servicesStatus = apiAvailability.isGooglePlayServicesAvailable(this.getReactApplicationContext());
    Activity activity = this.getCurrentActivity();
    // Any status but SERVICE_MISSING, even one needing an update, goes the Play route.
    if (servicesStatus != ConnectionResult.SERVICE_MISSING && !EnvironmentCheck.isRestricted()) {
      // The Play controller needs an activity, so with none in the foreground this throws
      // NullPointerException before any check starts.
      Objects.requireNonNull(activity);
      PlayUpdateController updateController = new PlayUpdateController(activity);
      updateController.checkForUpdate(result -> {
        callbackFromTheUpdate((AppUpdateMessage) result);
        // The callback is a Kotlin function type, so the lambda must return Unit.INSTANCE.
        return Unit.INSTANCE;
      });
    } else {
      new HuaweiAppInfoFetcher();
    }
  }

  @ReactMethod
  public final void isBelowMinimum(Promise promise) {
    int minSdkVersion = ReactNativeFirebaseApp.getApplicationContext().getApplicationInfo().minSdkVersion;
    // Example: SDK_INT 30 with minSdkVersion 24 resolves false. The result is true only when the
    // device level is lower than the minimum.
    if (Build.VERSION.SDK_INT >= minSdkVersion) {
      promise.resolve(false);
    } else {
      promise.resolve(true);
    }

  }

  private final void callbackFromTheUpdate(AppUpdateMessage it) {
    this.updateCallback.resolve(it.toWritableNativeMap());
  }

}
