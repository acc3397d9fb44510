package com.quaranix.oma

import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactActivity
import session.SessionTracker

/**
 * The launcher activity hosting the React Native app. While interaction tracking is on, every
 * user interaction restarts the inactivity timer; when it runs out the session needs
 * reauthentication.
 */
class MainActivity : ReactActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private val expireSession = Runnable { SessionTracker.requireReauthentication() }
    private var tracking = false

    override fun getMainComponentName(): String = "oma"

    fun startInteractionTracking() {
        tracking = true
        SessionTracker.activate()
        restartTimer()
    }

    fun stopInteractionTracking() {
        tracking = false
        handler.removeCallbacks(expireSession)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        if (tracking) {
            restartTimer()
        }
    }

    private fun restartTimer() {
        handler.removeCallbacks(expireSession)
        handler.postDelayed(expireSession, SESSION_TIMEOUT_MS)
    }

    companion object {
        /** How long the user may be inactive before the session expires. */
        const val SESSION_TIMEOUT_MS = 5 * 60 * 1000L
    }
}
