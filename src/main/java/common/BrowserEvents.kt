package common

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Marks a function that starts collecting browser events. */
annotation class EventTrigger

/** Something that happened in the in-app browser. */
interface BrowserEvent

/** Carries browser events from the browser's callbacks to whoever observes them. */
object BrowserEventBus {
    private val bus = MutableSharedFlow<BrowserEvent>(extraBufferCapacity = 16)

    suspend fun emit(event: BrowserEvent) = bus.emit(event)

    fun events(): SharedFlow<BrowserEvent> = bus.asSharedFlow()
}

/** The events as they come, for one observer. */
fun <T> observeEvents(events: Flow<T>): Flow<T> = events

/** Finds the browser that serves Custom Tabs. */
object BrowserSupport {
    /** The package of the installed browser with Custom Tabs support, or null. */
    fun findPackage(context: Context): String? = CustomTabsClient.getPackageName(context, null)

    fun isSupported(context: Context): Boolean = findPackage(context) != null

    /** The page the browser may load ahead. */
    fun warmupUrl(): String = "about:blank"
}
