/*
 * A React Native bridge module that gives JavaScript three promise-based calls to store, read and
 * delete tokens under string keys. Each call starts a coroutine on the IO dispatcher and returns
 * to the bridge at once. All of the work goes through one EncryptedTokenStore that every call
 * shares. A promise is always resolved and never rejected: a failure resolves it with false or
 * null instead of raising an error in JavaScript.
 */
package com.quaranix.oma.bridge.devLogin

import androidx.datastore.preferences.core.stringPreferencesKey
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class DevLoginModule(val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript finds the module's methods under this name.
     */
    override fun getName() = "DevLogin"

    /**
     * The store is built once for each module instance, so all three methods use the same
     * DataStore and the same cipher.
     */
    val datastorePreference: EncryptedTokenStore = EncryptedTokenStore(
        reactContext, KeyStoreCipher(), Gson()
    )

    @ReactMethod
    fun storeToken(token: String, key: String, promise: Promise) {
        // A fresh scope is made for each call and is not tied to the module's lifecycle, so the
        // promise is settled later from an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                datastorePreference.saveToken(
                    stringPreferencesKey(key),
                    token
                )
                promise.resolve(true) // Token stored successfully
            } catch (e: Exception) {
                promise.resolve(false) // Error occurred while storing the token
            }
        }
    }

    @ReactMethod
    fun fetchToken(key: String, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // first() reads only the value stored now and then ends the flow. A missing key
                // gives the default, while a decrypt or parse failure goes to catch and resolves
                // null.
                val token = datastorePreference.observeToken(
                    stringPreferencesKey(key), ""
                ).first()
                promise.resolve(token) // Token fetched successfully
            } catch (e: Exception) {
                promise.resolve(null) // Error occurred while fetching the token
            }
        }
    }

    @ReactMethod
    fun deleteToken(key: String, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A key that is not present is simply left alone, so the call still resolves true.
                datastorePreference.removeToken(stringPreferencesKey(key))
                promise.resolve(true) // Token deleted successfully
            } catch (e: Exception) {
                promise.resolve(false) // Error occurred while deleting the token
            }
        }
    }
}
