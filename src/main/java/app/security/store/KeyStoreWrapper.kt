package app.security.store

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** The one Base64 form of bytes kept in the stores; store.decodeBytes reads it back. */
fun ByteArray.encodeBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

object ByteEncoder {
    @JvmStatic
    fun encode(bytes: ByteArray): String = bytes.encodeBase64()
}

class BiometricChangedException(message: String) : Exception(message)

enum class BiometricStatus(val value: String) {
    OK("OK"),
    CANCEL("CANCEL"),
    TOO_MANY_ATTEMPTS("TOO_MANY_ATTEMPTS"),
    FAILED("FAILED"),
    BIOMETRIC_CHANGED("BIOMETRIC_CHANGED"),
}

/** What a biometric read gives JS: the stored value, if any, and how the read went. */
class BiometricResult(value: Any?, val status: BiometricStatus) {
    val token: String? = value?.toString()
}

/**
 * The AES key behind the biometric store, in the device keystore. It is invalidated when a new
 * biometric is enrolled.
 */
object BiometricKeyStore {
    private const val PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "biometric-key"

    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    fun generateKey() {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        generator.generateKey()
    }

    fun getSecretKey(): SecretKey? = keyStore().getKey(KEY_ALIAS, null) as SecretKey?

    fun deleteKey() = keyStore().deleteEntry(KEY_ALIAS)

    fun getCipher(): Cipher = Cipher.getInstance(
        "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_CBC}/${KeyProperties.ENCRYPTION_PADDING_PKCS7}"
    )
}

/** Encrypts with the biometric key; decrypts with the cipher that the prompt unlocked. */
class KeyStoreWrapper {
    fun encrypt(text: String): Pair<ByteArray, ByteArray> {
        val cipher = BiometricKeyStore.getCipher()
        cipher.init(Cipher.ENCRYPT_MODE, BiometricKeyStore.getSecretKey())
        return cipher.iv to cipher.doFinal(text.toByteArray(Charsets.UTF_8))
    }

    fun decrypt(encrypted: ByteArray, cipher: Cipher): String =
        String(cipher.doFinal(encrypted), Charsets.UTF_8)
}
