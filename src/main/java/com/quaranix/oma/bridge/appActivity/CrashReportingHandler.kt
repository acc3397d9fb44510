/*
 * Records uncaught coroutine exceptions in Crashlytics through the React Native Firebase native
 * helper, acting as a coroutine exception handler.
 */
package com.quaranix.oma.bridge.appActivity

import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class CrashReportingHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The exception is only recorded and is not rethrown here.
        ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(exception)
    }
}
