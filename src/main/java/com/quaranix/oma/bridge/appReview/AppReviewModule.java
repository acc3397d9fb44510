/*
 * Bridges JS to the Play in-app review flow under the name AppReview. askForReview requests a
 * ReviewInfo asynchronously, and the completion callback then launches the review dialog over the
 * current activity. Nothing is returned to JS, so a caller cannot tell whether a dialog appeared.
 */
package com.quaranix.oma.bridge.appReview;

import environment.EnvironmentCheck;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.google.android.gms.tasks.Task;

public final class AppReviewModule extends ReactContextBaseJavaModule {

  private final ReviewManager manager;

  public AppReviewModule(ReactApplicationContext context) {
    super(context);
    this.manager = ReviewManagerFactory.create(context);
  }

  @Override
  public String getName() {
    return "AppReview";
  }

  @ReactMethod
  public final void askForReview() {
    if (!EnvironmentCheck.isRestricted()) {
      // In a restricted environment the call does nothing. Otherwise the request runs in the
      // background, and the listener fires once it finishes, whether it succeeded or not.
      Task reviewFlow = this.manager.requestReviewFlow();
      reviewFlow.addOnCompleteListener(task -> onReviewFlowCompleted(this, task));
    }
  }

  private static final void onReviewFlowCompleted(AppReviewModule module, Task task) {
    if (task.isSuccessful()) {
      ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
      Activity activity = module.getReactApplicationContext().getCurrentActivity();
      // With no foreground activity the ReviewInfo is dropped and no dialog is shown.
      if (activity != null) {
        module.manager.launchReviewFlow(activity, reviewInfo);
      }
    } else {
      Log.e("Review task failed", "askReview()", task.getException());
    }
  }
}
