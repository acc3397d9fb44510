/*
 * Wraps the Play in-app update manager for one activity. Construction creates the manager and
 * registers a listener that completes the install once a download reports DOWNLOADED.
 * checkForUpdate asks the manager for update info and hands an AppUpdateMessage to the caller's
 * callback, carrying either the available version code or false with -1. The class's own
 * onStateUpdate only logs install states.
 */
package app.update;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import kotlin.jvm.functions.Function1;

public final class PlayUpdateController implements InstallStateUpdatedListener {

    public AppUpdateManager appUpdateManager;
    private final Activity activity;
    private final int updateRequestCode;

    private final InstallStateUpdatedListener installStateListener;

    private Activity currentActivity;

    public PlayUpdateController(Activity activity) {
        this.activity = activity;
        this.currentActivity = activity;
        this.updateRequestCode = 999;

        // Once the update has been downloaded, it can be completed.
        this.installStateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    completeUpdate();
                }
            }
        };

        // The manager must be set before registering, because registration goes through the
        // getter. A later setAppUpdateManager call swaps the field but does not move the listener.
        setAppUpdateManager(AppUpdateManagerFactory.create(this.currentActivity));
        getAppUpdateManager().registerListener(this.installStateListener);
    }

    @Override
    public void onStateUpdate(InstallState installState) {
        Log.d("APP UPDATE", installState.toString());
    }

    public final void checkForUpdate(Function1 cb) {
        Task<AppUpdateInfo> task = getAppUpdateManager().getAppUpdateInfo();

        // The success and failure listeners are mutually exclusive, so the callback runs at most
        // once per check.
        task.addOnSuccessListener(appUpdateInfo -> {
            // Any availability other than UPDATE_AVAILABLE, such as an update already in progress,
            // reports false with -1 instead of a version code.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                cb.invoke(new AppUpdateMessage(true, appUpdateInfo.availableVersionCode()));
            } else {
                cb.invoke(new AppUpdateMessage(false, -1));
            }
        });

        // A failure of the same request also reports false with -1.
        task.addOnFailureListener(exc -> cb.invoke(new AppUpdateMessage(false, -1)));
    }

    /**
     * Applies a downloaded update. Only the listener for a downloaded update calls it.
     */
    private final void completeUpdate() {
        getAppUpdateManager().completeUpdate();
    }

    public final AppUpdateManager getAppUpdateManager() {
        return this.appUpdateManager;
    }

    public final void setAppUpdateManager(AppUpdateManager appUpdateManager) {
        this.appUpdateManager = appUpdateManager;
    }
}
