/*
 * Bridges JavaScript to Android biometrics: it checks whether strong biometrics can be used, opens
 * enrollment settings, and stores and reads back a token behind a key that only a biometric prompt
 * can unlock. storeData makes sure a key exists and writes the token encrypted. retrieveData sets
 * up a decrypt cipher from the key and the stored IV, then shows the prompt with that cipher; on
 * success the authenticated cipher decrypts the token. Every retrieval outcome goes through the
 * shared mPromise, which getData sets and the prompt callback or handleError resolves. If the key
 * has been permanently invalidated, the key and the whole store are wiped and BIOMETRIC_CHANGED is
 * returned.
 */
package com.quaranix.oma.bridge.biometric

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.quaranix.oma.R

import app.security.store.BiometricChangedException
import app.security.store.BiometricKeyStore
import app.security.store.BiometricResponse
import app.security.store.BiometricResult
import app.security.store.BiometricStatus
import app.security.store.DecryptingFlow
import app.security.store.EncryptedGsonStore
import app.security.store.IoErrorRecovery
import app.security.store.KeyStoreWrapper
import store.decodeBytes

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import com.quaranix.oma.MainActivity

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class BiometricModule(public val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {


    /**
     * Rebuilt on every getData call against the current MainActivity, so it is never reused across
     * activities.
     */
    lateinit var biometricPrompt: BiometricPrompt
    /**
     * Set by getData and overwritten on each call, so the prompt callback resolves whichever
     * retrieval promise was set last.
     */
    lateinit var mPromise: Promise

    private val DATASTORE_KEY = stringPreferencesKey("moesl_token")
    private val KeysExists = booleanPreferencesKey("keys_exist")
    private val ivKey = stringPreferencesKey("iv")
    /**
     * Sentinel read when no IV is stored; getData treats it as nothing to retrieve and resolves
     * FAILED.
     */
    private val defaultValue = "default"


    private val coroutine = CoroutineScope(Dispatchers.Main)


    /**
     * Holds the keys_exist flag, the IV and the encrypted token; the success callback also reads
     * its raw dataStore directly.
     */
    val datastorePreference: EncryptedGsonStore =
        EncryptedGsonStore(
            context,
            KeyStoreWrapper(),
            Gson()
        )


    /**
     * JavaScript looks the module up under this name.
     */
    override fun getName(): String {
        return "MoeBiometrics"
    }

    @ReactMethod
    fun isBiometricsAvailable(promise: Promise) {

        val bm = BiometricManager.from(context)
        // Uses the same BIOMETRIC_STRONG class as the prompt, so "available" here means the prompt
        // can run.
        val response = when (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                BiometricResponse(true, true, false)
            }
            // Hardware counts as present but nothing is enrolled, so JavaScript can offer
            // openSettings; any other code, such as no hardware, reports all three flags false.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                BiometricResponse(true, false, false)
            }
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                BiometricResponse(false, false, true)
            }
            else -> {
                BiometricResponse(false, false, false)
            }
        }

        // These three keys are the whole contract with JavaScript; renaming one breaks the caller.
        val map = Arguments.createMap()
        map.putBoolean("hardwareAvailable", response.hardwareSupport)
        map.putBoolean("biometricsEnrolled", response.biometricEnrolled)
        map.putBoolean("updateRequired", response.updateRequired)
        promise.resolve(map)
    }

    @ReactMethod
    fun openSettings() {
        // ACTION_BIOMETRIC_ENROLL exists only from API 30, and even then the intent is started
        // only if some activity resolves it; otherwise general security settings open. With no
        // current activity nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
            val infoList = context.packageManager.queryIntentActivities(intent, 0)
            if (infoList.isNotEmpty()) {
                currentActivity?.startActivity(intent)
            } else {
                currentActivity?.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
        } else {
            currentActivity?.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
    }

    @ReactMethod
    fun storeData(data: String, promise: Promise) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A key is generated only when the stored flag is false, and the flag counts as
                // false when absent.
                val hasKeys = datastorePreference.observeOrDefault(KeysExists, false).first()
                if (!hasKeys) {
                    BiometricKeyStore.generateKey()
                }
                datastorePreference.writeEncrypted(
                    DATASTORE_KEY,
                    data
                )
                // Any failure in key generation or writing resolves false instead of rejecting, so
                // JavaScript always receives a boolean.
                promise.resolve(true)
            } catch (e: Exception) {
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun retrieveData(promise: Promise) {
        getData(promise)
    }

    @ReactMethod
    fun clearData() {
        // Runs without a promise, so JavaScript cannot tell when or whether the clear finished.
        CoroutineScope(Dispatchers.Main).launch {
            datastorePreference.clear()
        }
    }


    private fun createPromptInfo(
        title: String,
        description: String,
        cancelText: String
    ): BiometricPrompt.PromptInfo {
        // Device credential is not allowed here, so the negative button text is mandatory for the
        // builder.
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setDescription(description)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .setNegativeButtonText(
                cancelText
            ).build()
    }


    /**
     * The lock covers only setting mPromise and launching; the coroutine body runs later on the
     * main thread, outside the lock.
     */
    @Synchronized
    private fun getData(promise: Promise) {
        this.mPromise = promise
        CoroutineScope(Dispatchers.Main).launch {
            // The prompt needs a hosting activity; if none is in front, FAILED is returned with no
            // prompt.
            val activity = currentActivity as? MainActivity
            if (activity == null) {
                mPromise.resolve(convertToMap(BiometricResult(null, BiometricStatus.FAILED)))
                return@launch
            }

            val executor = ContextCompat.getMainExecutor(activity)


            biometricPrompt = BiometricPrompt(
                activity, executor, callback
            )

            val title = context.getString(R.string.biometric_prompt_title)
            val description = context.getString(R.string.biometric_prompt_description)
            val cancelText = context.getString(R.string.biometric_prompt_cancel)


            //Initiate display of biometric prompt
            val biometricPromptInfo = createPromptInfo(
                title,
                description,
                cancelText
            )
            // This cipher is initialised in checkForChangedFingerPrint and then wrapped in the
            // CryptoObject, so the prompt's success unlocks this same instance.
            val cipher = BiometricKeyStore.getCipher()


            val ivFlow = datastorePreference.observeOrDefault(ivKey, defaultValue)
            val iv = ivFlow.first()

            // A missing IV means nothing was stored, so the call resolves FAILED before the prompt
            // shows.
            if (iv == defaultValue) {
                mPromise.resolve(convertToMap(BiometricResult(null, BiometricStatus.FAILED)))
                return@launch
            }
            val key = BiometricKeyStore.getSecretKey()
            if (key == null) {
                mPromise.resolve(convertToMap(BiometricResult(null, BiometricStatus.FAILED)))
                return@launch
            }
            // Initialising before authenticate lets an invalidated key surface first, so the user
            // is never prompted for a key that can no longer decrypt.
            try {
                checkForChangedFingerPrint(
                    key, iv, cipher
                )
                biometricPrompt.authenticate(
                    biometricPromptInfo,
                    BiometricPrompt.CryptoObject(
                        cipher
                    )
                )
            } catch (e: BiometricChangedException) {
                mPromise.resolve(convertToMap(BiometricResult(null, BiometricStatus.BIOMETRIC_CHANGED)))
            }
        }

    }


    /**
     * One callback serves every prompt this module shows, and it reports only through mPromise.
     */
    private val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            handleError(errorCode)
        }

        // A single failed attempt leaves the promise pending and the prompt open for a retry;
        // lockout arrives later through onAuthenticationError.
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            Log.d("BiometricModule", "Invalid biometric attempt")
        }


        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            // Only the cipher unlocked by authentication can decrypt the token, so it is taken
            // from the result, not from BiometricKeyStore.
            val cipher = requireNotNull(result.cryptoObject?.cipher)
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Read errors from the store are handled by IoErrorRecovery, and
                    // DecryptingFlow decrypts the token entry with the unlocked cipher.
                    // firstOrNull yields null when the flow emits nothing, so status OK can come
                    // with a null token.
                    val token = datastorePreference.dataStore.data.catch { IoErrorRecovery().invokeWith(this, it) }.let {
                        DecryptingFlow(it, DATASTORE_KEY, "null", datastorePreference, cipher).firstOrNull()
                    }
                    mPromise.resolve(convertToMap(BiometricResult(token, BiometricStatus.OK)))
                } catch (e: Exception) {
                    mPromise.resolve(convertToMap(BiometricResult(null, BiometricStatus.FAILED)))
                }

            }
        }
    }

    /**
     * Initialises the cipher for decryption with the key and the decoded IV. If the keystore
     * reports the key permanently invalidated, the key is deleted and the whole store is cleared,
     * including the token, the IV and the flag; BiometricChangedException is then thrown and
     * getData catches it. It is a suspend function because clear is one.
     */
    private suspend fun checkForChangedFingerPrint(
        key: SecretKey,
        iv: String,
        cipher: Cipher
    ) {
        try {

            cipher.init(
                Cipher.DECRYPT_MODE,
                key, IvParameterSpec(decodeBytes(iv))
            )

        } catch (e: KeyPermanentlyInvalidatedException) {
            BiometricKeyStore.deleteKey()
            datastorePreference.clear()
            throw BiometricChangedException("Biometric changed")
        }
    }


    /**
     * For example, ERROR_LOCKOUT maps to TOO_MANY_ATTEMPTS, while ERROR_LOCKOUT_PERMANENT falls
     * through to FAILED; the three cancel codes all map to CANCEL.
     */
    private fun handleError(errorCode: Int) {
        when (errorCode) {
            BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                mPromise.resolve(convertToMap(BiometricResult(null, BiometricStatus.CANCEL)))
            }
            BiometricPrompt.ERROR_LOCKOUT -> {
                mPromise.resolve(convertToMap(BiometricResult(null, BiometricStatus.TOO_MANY_ATTEMPTS)))
            }
            else -> {
                mPromise.resolve(convertToMap(BiometricResult(null, BiometricStatus.FAILED)))
            }
        }
    }

     /**
      * A null token is written as a null value under "token", and status is sent as its value
      * string.
      */
     fun convertToMap(biometricResult: BiometricResult): WritableMap {
        return Arguments.createMap().apply {
            putString("token", biometricResult.token)
            putString("status", biometricResult.status.value)
        }
    }



}
