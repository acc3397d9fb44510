/*
 * Exposes an in-app browser built on Android Custom Tabs to React Native under the name
 * "InAppBrowser". During construction, when BrowserSupport.isSupported allows it, the module binds
 * to the Custom Tabs service. Once connected, it warms up the client, opens a session with a
 * NavigationCallback and hints a warm-up URL. launchUrl opens pages in that session when one
 * exists and otherwise hands the URL to an external ACTION_VIEW activity. Navigation callbacks
 * post TabEvents to BrowserEventBus, and a collector tied to MainActivity's lifecycle turns
 * closing events into an "InAppEvent" sent to JavaScript.
 */
package com.quaranix.oma.bridge.inAppBrowser

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import browser.CustomTabLauncher
import browser.TabEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.quaranix.oma.MainActivity
import common.BrowserEvent
import common.BrowserEventBus
import common.BrowserSupport
import common.EventTrigger
import common.observeEvents
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

class InAppModule(val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Added to the collector coroutine's context, so an uncaught failure there is logged and does
     * not crash the app through the lifecycle scope.
     */
    private val handler: CoroutineExceptionHandler =
        ExceptionLogger(
            CoroutineExceptionHandler.Key,
        )
    override fun getName(): String = "InAppBrowser"

    /**
     * Set when the service connects and reset to null when it disconnects.
     */
    var client: CustomTabsClient? = null
    /**
     * Assigned only when newSession returns non-null, so it can stay uninitialized for the
     * module's whole life.
     */
    lateinit var session: CustomTabsSession

    @ReactMethod
    fun isAvailable(promise: Promise) {
        // Resolves false only when no package is found. It does not check whether a session is
        // ready.
        if (BrowserSupport.findPackage(context) == null) {
            promise.resolve(false)
            return
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun launchUrl(url: String) {
        // The session stays uninitialized until the service has connected and produced one. Until
        // then, the URL goes to whatever app handles ACTION_VIEW.
        if (this::session.isInitialized) {
            val currentActivity = getCurrentActivity() as MainActivity
            // appScope must be set before onEventTriggered, which launches into it. A later call
            // replaces it with the scope of the activity current at that time.
            appScope = currentActivity.lifecycleScope
            // Every launch replaces the collector coroutine of the launch before.
            onEventTriggered()
            CustomTabLauncher.open(
                currentActivity,
                currentActivity.windowManager,
                url,
                session,
            )
        } else {
            val currentActivity = getCurrentActivity() as MainActivity
            currentActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    private fun initInAppBrowser() {
        serviceConnection =
            object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(
                    name: ComponentName,
                    mClient: CustomTabsClient,
                ) {
                    this@InAppModule.client = mClient
                    // warmup(0L) passes no flags. mayLaunchUrl, given null extras and alternates,
                    // hints the browser to preload the warm-up URL.
                    this@InAppModule.client?.let { c ->
                        c.warmup(0L)
                        val session = c.newSession(NavigationCallback())
                        if (session != null) {
                            this@InAppModule.session = session
                            session.mayLaunchUrl(Uri.parse(BrowserSupport.warmupUrl()), null, null)
                        }
                    }
                }

                // Only the client is cleared. A session assigned earlier stays initialized, so
                // launchUrl still takes the Custom Tabs path.
                override fun onServiceDisconnected(name: ComponentName?) {
                    Log.d("Custom Tabs", "Service disconnected")
                    client = null
                }
            }
        // Returns a Custom Tabs–capable browser package, preferring the default browser. Binding
        // is asynchronous, and the result arrives through the callbacks above.
        val packageName = CustomTabsClient.getPackageName(context, null)
        CustomTabsClient.bindCustomTabsService(context, packageName, serviceConnection)
    }
    class NavigationCallback : CustomTabsCallback() {
        /**
         * Each event starts a new IO coroutine, so the emit to BrowserEventBus runs off the
         * callback's thread. errorMessage defaults to an empty string, and neither caller below
         * passes one.
         */
        private fun launchNavigationEvent(
            isOpened: Boolean,
            isError: Boolean,
            errorMessage: String? = "",
        ) = CoroutineScope(Dispatchers.IO).launch {
            val event = TabEvent(isError, errorMessage, isOpened)
            BrowserEventBus.emit(event)
        }
        override fun onNavigationEvent(
            navigationEvent: Int,
            extras: Bundle?,
        ) {
            super.onNavigationEvent(navigationEvent, extras)
            // NAVIGATION_FAILED becomes an error event and TAB_HIDDEN a non-error one, both with
            // isOpened true. Other codes, such as NAVIGATION_STARTED or TAB_SHOWN, post nothing.
            when (navigationEvent) {
                NAVIGATION_FAILED ->
                    launchNavigationEvent(
                        isOpened = true,
                        isError = true,
                    )

                TAB_HIDDEN ->
                    launchNavigationEvent(
                        isOpened = true,
                        isError = false,
                    )

                else -> {
                }
            }
        }
    }

    lateinit var appScope: LifecycleCoroutineScope
    private var eventJob: Job? = null

    /**
     * Binds during construction. eventJob already holds null here, because Kotlin runs property
     * initializers and init blocks in source order.
     */
    init {
        if (BrowserSupport.isSupported(context)) {
            initInAppBrowser()
        }
    }

    @EventTrigger
    fun onEventTriggered() {
        // Cancelling the earlier job keeps at most one collector running, so one close is not sent
        // to JavaScript once per earlier launch.
        eventJob?.cancel()
        // repeatOnLifecycle restarts the collection each time MainActivity reaches CREATED and
        // cancels it when the activity is destroyed. The current activity is read when the
        // coroutine starts, not when launchUrl was called.
        eventJob = appScope.launch(handler) {
            (getCurrentActivity() as MainActivity).repeatOnLifecycle(
                Lifecycle.State.CREATED,
            ) {
                observeEvents(
                    BrowserEventBus
                        .events()
                        .filterIsInstance<BrowserEvent>(),
                ).collectLatest {
                    // collectLatest cancels handling of an event as soon as a newer one arrives,
                    // and this check stops the block early in that case or after the job is
                    // replaced.
                    currentCoroutineContext().ensureActive()
                    when (it) {
                        is TabEvent -> {
                            // Only TabEvents whose shouldClose is true reach JavaScript, and in
                            // this branch the map always carries close true and open false.
                            if (it.shouldClose()) {
                                reactApplicationContext
                                    .getJSModule(ReactContext.RCTDeviceEventEmitter::class.java)
                                    .emit(
                                        "InAppEvent",
                                        Arguments.createMap().apply {
                                            putBoolean("close", true)
                                            putBoolean("open", false)
                                        },
                                    )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs the message of any uncaught coroutine exception under the MainActivity class name. The
     * coroutine has already failed at that point, and nothing is retried.
     */
    private class ExceptionLogger(
        key: CoroutineExceptionHandler.Key,
    ) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable,
        ) {
            Log.e(MainActivity::class.simpleName, "Exception ${exception.message}")
        }
    }
    /**
     * Assigned only in initInAppBrowser, so it stays uninitialized when BrowserSupport.isSupported
     * returns false.
     */
    lateinit var serviceConnection: CustomTabsServiceConnection
}
