/*
 * Keeps string tokens encrypted in a Preferences DataStore, using KeyStoreCipher under one fixed
 * key alias. saveToken turns the value into JSON, encrypts it, and writes one string made of the
 * IV bytes, then ":iv:", then the ciphertext bytes. Each byte is written in signed decimal and the
 * bytes are joined by "|". observeToken does the reverse: it splits the string, parses the bytes,
 * decrypts them and turns the JSON back into a string.
 */
package com.quaranix.oma.bridge.devLogin

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import app.security.store.ByteEncoder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class EncryptedTokenStore(
    context: Context,
    val keyStoreImpl: KeyStoreCipher,
    val gson: Gson
) {

    private val dataStore: DataStore<Preferences> = DevSettingsKt.getDataStore(context) as DataStore<Preferences>

    /**
     * Decimal digits and minus signs never contain "|" or ":iv:", so splitting on them is
     * unambiguous.
     */
    val separator = "|"
    val ivSeparator = ":iv:"
    /**
     * Every token, whatever its preference key, is encrypted with this single Keystore key.
     */
    val keyAlias = "dev-mock-key"
    /**
     * Each save overwrites this entry with the newest IV. observeToken reads the IV from the token
     * string itself, not from here.
     */
    val ivKey = stringPreferencesKey("iv")

    suspend fun removeToken(key: Preferences.Key<String>) {
        dataStore.edit {
            it.remove(key)
        }
    }

    suspend fun observeToken(
        key: Preferences.Key<String>,
        default: String
    ): Flow<String> {
        return dataStore.data
            .catch { exception ->
                // Fall back to empty preferences when reading fails with an I/O error.
                if (exception is IOException) emit(emptyPreferences()) else throw exception
            }.map { preferences ->
                val encryptedToken = preferences[key]
                // When the key is absent, the default is returned and no decryption takes place.
                encryptedToken?.let {
                    // Example: "12|-5:iv:3|-128" splits into iv "12|-5" and token "3|-128". A
                    // value without ":iv:" yields one part, so the destructuring throws and the
                    // error leaves the flow.
                    val (iv, token) = it.split(ivSeparator, limit = 2)
                    // toByte parses signed values from -128 to 127, which matches how joinToString
                    // printed each Byte; "12|-5" becomes [12, -5].
                    val ivData = iv.split(separator).map { string -> string.toByte() }.toByteArray()
                    val tokenData =
                        token.split(separator).map { string -> string.toByte() }.toByteArray()
                    val decrypted = keyStoreImpl.decrypt(
                        keyAlias = keyAlias, iv = ivData,
                        encryptedData = tokenData
                    )
                    // The value was stored as JSON, so the token abc was encrypted as "abc"
                    // wrapped in quotes, and fromJson removes them.
                    gson.fromJson<String>(
                        decrypted,
                        object : TypeToken<String>() {}.type
                    )
                } ?: default
            }
    }

    suspend fun saveToken(key: Preferences.Key<String>, value: String) {
        // Encryption runs inside edit, so the IV entry and the token are written in one
        // transaction.
        dataStore.edit { preferences ->
            val valData = gson.toJson(value)
            // The cipher picks a new IV on every call, so saving the same value twice gives
            // different stored strings.
            val (iv, token) = keyStoreImpl.encrypt(keyAlias, valData)
            preferences[ivKey] = ByteEncoder.encode(iv)
            preferences[key] =
                iv.joinToString(separator) + ivSeparator + token.joinToString(separator)
        }
    }
}
