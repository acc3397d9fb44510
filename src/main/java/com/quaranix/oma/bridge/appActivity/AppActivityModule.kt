/*
 * Tells JavaScript when the session has expired. When JS starts observation, interaction tracking
 * begins and a coroutine in the current activity's lifecycle scope collects reauthentication
 * events from SessionTracker. Each expired event is emitted to JS as an "AppInactivity" event. The
 * scope is resolved lazily on the first listen and cancelled on invalidate. Failures in the
 * collector go to CrashReportingHandler.
 */
package com.quaranix.oma.bridge.appActivity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.quaranix.oma.MainActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import session.ReauthenticationRequired
import session.SessionApi
import session.SessionTracker
import session.reauthenticationEvents
import sessionstate.SessionExpired

class AppActivityModule(val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    private val appActivityModule = "AppActivity"
    /**
     * The scope is taken from whichever activity is current at first use, and later calls reuse
     * that same scope.
     */
    private val appScopeDelegate = lazy { (context.currentActivity as MainActivity).lifecycleScope }
    private val appScope by appScopeDelegate
    /**
     * Holds the running collector so that listen can cancel it before launching a new one.
     */
    private var listenJob: Job? = null

    /**
     * Registered under the standard exception-handler key, so it takes the place of any other
     * handler in the launched context.
     */
    private val handler: CoroutineExceptionHandler = CrashReportingHandler(CoroutineExceptionHandler)

    @SessionApi
    private fun listen() {
        listenJob?.cancel()
        listenJob = appScope.launch(handler) {
            val activity = currentActivity as MainActivity
            // Suspends for as long as the job lives, restarting the block each time the activity
            // reaches CREATED and cancelling it when the activity falls below that state.
            activity.repeatOnLifecycle(Lifecycle.State.CREATED) {
                SessionTracker
                    .state
                    .filterIsInstance<ReauthenticationRequired>()
                    .reauthenticationEvents()
                    .collectLatest {
                        // collectLatest cancels the previous handler when a new event arrives, so
                        // this check stops a superseded handler before it emits.
                        currentCoroutineContext().ensureActive()
                        // Tell JS when the session has expired
                        if (it is SessionExpired && it.isExpired) {
                            val map = Arguments.createMap()
                            map.putBoolean("sessionExpired", true)
                            sendMessage(map)
                        }
                    }
            }
        }

    }

    internal fun sendMessage(map: WritableMap) {

        // JS listeners must subscribe to the "AppInactivity" event name to receive the map.
        reactApplicationContext
            .getJSModule(ReactContext.RCTDeviceEventEmitter::class.java)
            .emit("AppInactivity", map)
    }

    override fun getName(): String {

        // JS reaches this module under this name.
        return appActivityModule
    }

    override fun invalidate() {
        // No scope was resolved if observation never started, and there is nothing to cancel.
        if (appScopeDelegate.isInitialized()) appScope.cancel()
    }


    @ReactMethod
    fun startObservingInteraction() {
        (currentActivity as MainActivity).startInteractionTracking()
        // Each call replaces the collector of the call before, so each expiry is emitted once.
        listen()
    }

    /**
     * Only interaction tracking stops here, and listenJob keeps collecting until the next listen
     * or invalidate.
     */
    @ReactMethod
    fun stopObservation() {
        (currentActivity as MainActivity).stopInteractionTracking()
    }
}
