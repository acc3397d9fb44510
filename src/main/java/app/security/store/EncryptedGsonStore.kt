/*
 * Saves strings as Gson JSON encrypted through the key store in a Preferences DataStore, and
 * exposes reads as flows that fall back to a default. writeEncrypted stores the IV twice: Base64
 * under ivKey and as byte text ahead of the ciphertext, the layout DecryptingFlow splits apart.
 * observeOrDefault emits the raw stored value and does no decryption itself.
 */
package app.security.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch

class EncryptedGsonStore(
    context: Context,
    val keyStore: KeyStoreWrapper,
    val gson: Gson
) {

    /**
     * Both markers must match what DecryptingFlow splits on, and ivSeparator must not occur inside
     * the joined IV text.
     */
    val separator = "|"
    val dataStore: DataStore<Preferences> = DataStoreProvider.create(context)
    val ivSeparator = ":iv:"
    val ivKey = stringPreferencesKey("iv")


    class DefaultingFlow<T>(
        private val upstream: Flow<Preferences>,
        private val key: Preferences.Key<T>,
        private val default: T
    ) : Flow<T> {
        override suspend fun collect(collector: FlowCollector<T>) {
            upstream.collect {
                // A missing key, or an empty snapshot substituted after an IO error, yields the
                // default.
                val value = it[key] ?: default
                collector.emit(value)
            }
        }

    }


    suspend fun writeEncrypted(key: Preferences.Key<String>, value: String) {
        dataStore.edit { preferences ->

            val stringToEncrypt = gson.toJson(value)
            val (iv, encrypted) = keyStore.encrypt(stringToEncrypt)
            preferences[ivKey] = iv.encodeBase64()
            // Stored as "<iv bytes><ivSeparator><encrypted bytes>", each byte list joined by the separator
            preferences[key] = iv.joinToString(separator) + ivSeparator + encrypted.joinToString(separator)
        }
    }

    suspend fun <T : Any?> observeOrDefault(key: Preferences.Key<T>, default: T): Flow<T> {
        // An IOException while reading becomes one empty snapshot, so collectors see defaults
        // instead of failing; other errors propagate.
        val flowable = dataStore.data.catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        return DefaultingFlow(flowable, key, default)
    }



    suspend fun clear() {
        dataStore.edit {
            // Removes every key, including ivKey and all encrypted entries.
            it.clear()
        }
    }


}
