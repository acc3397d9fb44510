/*
 * Handles a failed Preferences read: an IOException becomes one empty Preferences emission so
 * readers fall back to defaults, and any other cause is rethrown.
 */
package app.security.store

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

class IoErrorRecovery {
    suspend fun invokeWith(
        collector: FlowCollector<Preferences>,
        cause: Throwable
    ) {
        if (cause is IOException) {
            collector.emit(emptyPreferences())
        } else {
            throw cause
        }
    }
}
