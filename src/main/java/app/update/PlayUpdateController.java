package app.update;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Wraps the Play in-app update manager. The class's own onStateUpdate only logs; completing a
 * download is handled by the separate installStateListener.
 */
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

        // install status 11: the update has been downloaded and can be completed
        this.installStateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                if (installState.installStatus() == 11) {
                    completeUpdate();
                }
            }
        };

        // The listener is registered as soon as the manager exists, so any download that finishes
        // after construction triggers completeUpdate.
        AppUpdateManager create = AppUpdateManagerFactory.create(this.currentActivity);
        setAppUpdateManager(create);
        getAppUpdateManager().registerListener(this.installStateListener);
    }

    @Override
    public void onStateUpdate(InstallState installState) {
        Log.d("APP UPDATE", installState.toString());
    }

    /**
     * cb receives an AppUpdateMessage: true with the available version code when an update exists,
     * otherwise false with -1.
     */
    public final void checkForUpdate(Function1 cb) {
        Task<AppUpdateInfo> task = getAppUpdateManager().getAppUpdateInfo();

        final Function1<AppUpdateInfo, Unit> handleUpdateInfo = appUpdateInfo -> {
            // update availability 2: an update is available
            if (appUpdateInfo.updateAvailability() == 2) {
                cb.invoke(new AppUpdateMessage(true, appUpdateInfo.availableVersionCode()));
            } else {
                cb.invoke(new AppUpdateMessage(false, -1));
            }
            return Unit.INSTANCE;
        };

        task.addOnSuccessListener(appUpdateInfo -> handleUpdateInfo.invoke(appUpdateInfo));

        // A failure of the same request also reports false with -1.
        task.addOnFailureListener(exc -> cb.invoke(new AppUpdateMessage(false, -1)));
    }

    /**
     * Applies a downloaded update. Only the install-status-11 listener calls it.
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
