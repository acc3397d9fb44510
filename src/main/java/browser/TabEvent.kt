package browser

import android.app.Activity
import android.net.Uri
import android.view.WindowManager
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession
import common.BrowserEvent

/** A Custom Tab that was open is gone (hidden) or failed to navigate. */
data class TabEvent(val isError: Boolean, val errorMessage: String?, val isOpened: Boolean) : BrowserEvent {
    fun shouldClose(): Boolean = isOpened || isError
}

/** Opens URLs in a Custom Tab of the bound browser session. */
object CustomTabLauncher {
    fun open(activity: Activity, windowManager: WindowManager, url: String, session: CustomTabsSession) {
        CustomTabsIntent.Builder(session).setShowTitle(true).build().launchUrl(activity, Uri.parse(url))
    }
}
