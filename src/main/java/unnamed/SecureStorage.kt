/*
 * Encrypts string values with a Cipher and writes them to SharedPreferences as Base64, for a
 * migration that a biometric prompt approves. StorageCipherFactory wraps an already initialised
 * Cipher, SecureStorage holds the current StorageCipher, and encryptAll writes every entry through
 * one. ResultChecks turns a Throwable passed as a result back into a thrown exception.
 */
package unnamed

import android.content.SharedPreferences
import android.util.Base64

import javax.crypto.Cipher

/**
 * Told by the biometric prompt whether authentication succeeded.
 */
interface AuthCallback {
    fun onSuccess(result: Any?)

    fun onFailure(e: Exception)
}

/**
 * The caller's callback for the end of a migration.
 */
interface SecureCallback {
    fun onSuccess(result: Any?)

    fun onFailure(e: Exception)
}

object ResultChecks {

    /**
     * Rethrows the failure a result carries.
     */
    @JvmStatic
    fun verify(result: Any?) {
        // Any other value, null included, passes without effect.
        if (result is Throwable) {
            throw result
        }
    }
}

/**
 * Encrypts values with one initialised Cipher. The output is the Cipher's IV followed by the
 * encrypted bytes.
 */
class StorageCipher(@JvmField val cipher: Cipher) {

    fun encrypt(input: ByteArray): ByteArray {
        // An uninitialised Cipher throws IllegalStateException here; after success doFinal resets
        // the Cipher to the state of its last init, so the next value is encrypted with the same
        // IV.
        val encrypted = cipher.doFinal(input)
        // With AES/CBC the IV is 16 bytes, which is where BiometricMigrationTest splits each
        // stored value.
        return cipher.iv + encrypted
    }
}

class StorageCipherFactory {

    fun create(config: Any?, cipher: Cipher): StorageCipher {
        // The result wraps the Cipher passed in, in whatever state the caller left it.
        return StorageCipher(cipher)
    }
}

/**
 * The storage: its config, the factory of its ciphers and the cipher its values are encrypted
 * with.
 */
class SecureStorage(
    @JvmField val config: Any?,
    @JvmField val cipherFactory: StorageCipherFactory,
    @JvmField var storageCipher: StorageCipher?
) {

    companion object {

        /**
         * Encrypts every entry, then writes all of them, Base64, in one commit. Nothing is
         * written when an entry fails.
         */
        @JvmStatic
        fun encryptAll(entries: HashMap<*, *>, preferences: SharedPreferences, cipher: StorageCipher) {
            val editor = preferences.edit()
            for ((key, value) in entries) {
                // Keys and values must be Strings; any other type fails the cast with
                // ClassCastException before commit is reached.
                val encrypted = cipher.encrypt((value as String).toByteArray(Charsets.UTF_8))
                editor.putString(key as String, Base64.encodeToString(encrypted, Base64.DEFAULT))
            }
            // Runs only after every entry is encrypted, writing them all at once and
            // synchronously.
            editor.commit()
        }
    }
}
