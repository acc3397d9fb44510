package store

import android.util.Base64

/** Reads back what encodeBase64 wrote. */
fun decodeBytes(encoded: String): ByteArray = Base64.decode(encoded, Base64.NO_WRAP)
