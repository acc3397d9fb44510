/*
 * Lets JS open ErrorActivity through the module named ErrorTracker. Both bridge methods build the
 * same intent from the stored application context and start it as a new task.
 */
package com.quaranix.oma.bridge.error;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class ErrorModule extends ReactContextBaseJavaModule {
  /**
   * The same context passed to the superclass, kept so the methods and getReactContext can use it
   * directly.
   */
  private final ReactApplicationContext reactContext;

  public final ReactApplicationContext getReactContext() {
    return this.reactContext;
  }

  public ErrorModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }

  @Override
  public String getName() {
    return "ErrorTracker";
  }

  @ReactMethod
  public final void showErrorView() {
    Intent errorIntent = new Intent(this.reactContext, ErrorActivity.class);
    // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an activity.
    errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.reactContext.startActivity(errorIntent);
  }

  @ReactMethod
  public final void createTestCrash() {
    // Starts ErrorActivity exactly as showErrorView does.
    Intent errorIntent = new Intent(this.reactContext, ErrorActivity.class);
    errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.reactContext.startActivity(errorIntent);
  }
}
