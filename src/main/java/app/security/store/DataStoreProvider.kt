package app.security.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

/** One DataStore per process for the secure store's file: two on one file make DataStore fail. */
object DataStoreProvider {
    @Volatile
    private var dataStore: DataStore<Preferences>? = null

    @Synchronized
    fun create(context: Context): DataStore<Preferences> = dataStore
        ?: PreferenceDataStoreFactory.create {
            context.applicationContext.preferencesDataStoreFile("secure-store")
        }.also { dataStore = it }
}
