/*
 * Maps each Preferences snapshot from upstream to one emitted value: a stored string is parsed
 * back into bytes, passed with the given cipher to the store's key store for decryption, and read
 * by Gson as an untyped value.
 */
package app.security.store

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken
import javax.crypto.Cipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DecryptingFlow(
    private val upstream: Flow<Preferences>,
    private val key: Preferences.Key<String>,
    private val defaultValue: String,
    private val store: EncryptedGsonStore,
    private val cipher: Cipher
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect {

            val storedValue = it[key]
            // Without a stored value, the fallback value is emitted as is, undecrypted.
            val value = if (storedValue == null) {
                defaultValue
            } else {
                // Only the part after the iv separator holds the encrypted bytes
                val encryptedPart = storedValue.split(store.ivSeparator, limit = 2)[1]
                // Each byte was written as signed decimal text, so "12|-5" gives bytes 12 and -5;
                // a stored string lacking ivSeparator already throws on the index above.
                val bytes = encryptedPart.split(store.separator).map { it.toByte() }.toByteArray()
                val decrypted = store.keyStore.decrypt(bytes, cipher)
                // With Any as target, Gson picks its own shapes, so a JSON string comes back as a
                // String.
                val type = object : TypeToken<Any>() {}.type
                store.gson.fromJson<Any>(decrypted, type)
            }
            collector.emit(value)
        }
    }

}
