/*
 * Shows a fallback error screen and lets the user restart the app from it. onCreate inflates the
 * layout, copies the "cause" and "message" intent extras into the title and description views, and
 * wires the restart button to restartApp. restartApp builds the package's launch intent, schedules
 * it through AlarmManager about 100 ms ahead, and then ends the process. If any piece along that
 * path is missing, it reports the problem to Crashlytics as a native exception and does not
 * restart.
 */
package com.quaranix.oma.bridge.error

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.facebook.react.ReactActivity
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException
import kotlin.system.exitProcess
import com.quaranix.oma.R

class ErrorActivity : ReactActivity() {
    companion object {
        /**
         * Checks the context, the package manager and the launch intent in turn. Each null branch
         * records its own exception and returns without exiting, so the process keeps running when
         * a restart cannot be scheduled. Anything thrown inside is recorded by the catch and does
         * not reach the click listener.
         */
        private fun restartApp(activity: ErrorActivity, view: View) {
            try {
                val appContext = activity.applicationContext
                if (appContext != null) {
                    val packageManager = appContext.packageManager
                    if (packageManager != null) {
                        val activityIntent =
                            packageManager.getLaunchIntentForPackage(
                                appContext.packageName,
                            )
                        if (activityIntent != null) {
                            // The flags are assigned, not added, so FLAG_ACTIVITY_CLEAR_TOP
                            // replaces any flags the launch intent already carried.
                            activityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            // FLAG_UPDATE_CURRENT refreshes a matching PendingIntent that already
                            // exists, and FLAG_IMMUTABLE keeps whoever fires it from filling in
                            // the wrapped intent.
                            val intent =
                                PendingIntent.getActivity(
                                    appContext,
                                    654311,
                                    activityIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                                )
                            // Relaunch the app shortly after this process exits
                            val alarmManager =
                                appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            // An RTC alarm does not wake a sleeping device, and set() is inexact,
                            // so the relaunch can come later than 100 ms.
                            alarmManager.set(
                                AlarmManager.RTC,
                                System.currentTimeMillis() + 100,
                                intent,
                            )
                            // Exits only after the alarm is registered. The alarm is held by the
                            // system service, so it outlives this process.
                            exitProcess(0)
                        } else {
                            recordNativeException(
                                Exception(
                                    "Was not able to restart app, start Activity is null",
                                ),
                            )
                        }
                    } else {
                        recordNativeException(
                            Exception("Was not able to restart app, packagemanager is null"),
                        )
                    }
                } else {
                    recordNativeException(Exception("Was not able to restart app, Context is null"))
                }
            } catch (e: Exception) {
                recordNativeException(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.error_activity)
        val titleText = findViewById<TextView>(R.id.titleText)
        val descriptionText = findViewById<TextView>(R.id.descriptionText)
        descriptionText.visibility = View.GONE
        titleText.visibility = View.GONE
        val extras = intent.extras
        // A missing bundle or extra yields null, which a TextView shows as empty text.
        titleText.text = extras?.getString("cause")
        descriptionText.text = extras?.getString("message")

        val restartButton = findViewById<AppCompatButton>(R.id.restartButton)
        // On success the restart never returns to this listener, because the process exits.
        restartButton.setOnClickListener { view: View ->
            restartApp(
                this,
                view,
            )
        }
    }
}
