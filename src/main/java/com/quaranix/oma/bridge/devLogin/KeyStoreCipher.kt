/*
 * Encrypts and decrypts strings with AES-GCM, using keys that live in the Android Keystore under
 * an alias. The Keystore, key generator, cipher and charset are each created lazily on first use
 * and then reused. encrypt creates the key if the alias has none yet, lets the cipher choose the
 * IV, and returns the IV together with the ciphertext. decrypt needs that same IV and a key that
 * already exists, so for any alias, encrypt has to run before decrypt.
 */
package com.quaranix.oma.bridge.devLogin

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.charset.Charset
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeyStoreCipher {
    private val providerName = "AndroidKeyStore"

    /**
     * The companion factories take the instance so they can read providerName. Loading the
     * Keystore is put off until the first encrypt or decrypt.
     */
    private val keyStore: KeyStore by lazy { createKeyStore(this) }
    private val keyGenerator: KeyGenerator by lazy { createKeyGenerator(this) }
    private val cipher: Cipher by lazy { createCipher() }
    private val charset: Charset by lazy { createCharset() }

    private fun getOrCreateKey(keyAlias: String): SecretKey {
        // getEntry returns null for an alias that has never been created, which is what triggers
        // generation.
        return if (keyStore.getEntry(keyAlias, null) == null) {
            // The key allows only GCM with no padding, for both encrypting and decrypting, so the
            // cipher transformation below must match these settings.
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    /* keystoreAlias = */ keyAlias,
                    /* purposes = */ KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build()
            )
            // generateKey stores the new key in the Keystore under the alias, so later getEntry
            // calls find it.
            keyGenerator.generateKey()
        } else {
            getSecretKey(keyAlias)
        }
    }

    private fun getSecretKey(keyAlias: String): SecretKey {
        // For an alias that has no entry, getEntry returns null and the cast throws, so decrypting
        // before any encrypt fails here.
        return (keyStore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry).secretKey
    }

    // One cipher serves every call, so encrypt and decrypt from different threads take turns.
    @Synchronized
    fun decrypt(keyAlias: String, iv: ByteArray, encryptedData: ByteArray): String {
        val secretKey = getSecretKey(keyAlias)
        // The tag length is 128 bits. doFinal checks the tag, so a changed ciphertext or the wrong
        // IV throws instead of returning text.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        val data = cipher.doFinal(encryptedData)
        return String(data, charset)
    }

    @Synchronized
    fun encrypt(keyAlias: String, text: String): Pair<ByteArray, ByteArray> {
        val secretKey = getOrCreateKey(keyAlias)
        // No IV is passed here, so the provider generates one, and it is read back through
        // cipher.iv after doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val data = text.toByteArray(charset)
        val encryptedData = cipher.doFinal(data)
        // The ciphertext carries the 16-byte GCM tag after the data, so a 10-byte text becomes 26
        // bytes.
        return cipher.iv to encryptedData
    }

    private companion object {

        fun createKeyStore(
            holder: KeyStoreCipher
        ): KeyStore = KeyStore.getInstance(holder.providerName).also { keyStore ->
            keyStore.load(null)
        }

        fun createKeyGenerator(
            holder: KeyStoreCipher
        ): KeyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, holder.providerName
        )

        fun createCipher(): Cipher = Cipher.getInstance(
            "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_GCM}/${KeyProperties.ENCRYPTION_PADDING_NONE}"
        )

        /**
         * UTF-8 is used in both directions, so decrypt gives back exactly the string that was
         * encrypted.
         */
        fun createCharset(): Charset = Charset.forName("UTF-8")
    }
}
