/*
 * Checks the migration to a new Cipher that a successful biometric prompt starts, answered by a
 * handler that bridge builds from the cipher, the entries, the preferences, the callback and the
 * storage. On success every entry is re-encrypted, the storage switches to the new cipher and the
 * callback is told. An encryption failure leaves the cipher and the preferences untouched, a
 * prompt failure is wrapped with its cause, and a Throwable result is rethrown.
 */
package unnamed

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BiometricMigrationTest {
    private val outcomes = ArrayList<Any?>()
    /**
     * Never initialised; it is the cipher in use before the migration and must still be in place
     * after a failed one.
     */
    private val oldCipher = StorageCipher(Cipher.getInstance("AES/CBC/PKCS5Padding"))
    private val storage = SecureStorage(null, StorageCipherFactory(), oldCipher)
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("secure", 0)
    private val callback = object : SecureCallback {
        override fun onSuccess(result: Any?) { outcomes.add("success") }
        override fun onFailure(e: Exception) { outcomes.add(e) }
    }

    private fun handler(cipher: Cipher) =
        bridge(cipher, hashMapOf("token" to "abc", "pin" to "1234"), preferences, callback, storage)

    @Test
    fun migratesEveryEntry() {
        val key = KeyGenerator.getInstance("AES").generateKey()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        handler(cipher).onSuccess(null)
        assertEquals(listOf("success"), outcomes)
        assertSame(cipher, storage.storageCipher!!.cipher)
        for ((name, plain) in mapOf("token" to "abc", "pin" to "1234")) {
            val stored = Base64.decode(preferences.getString(name, null), Base64.DEFAULT)
            // The first 16 bytes are the IV that StorageCipher put in front; the rest is the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(stored.copyOf(16)))
            assertEquals(plain, String(cipher.doFinal(stored.copyOfRange(16, stored.size))))
        }
    }

    @Test
    fun failuresKeepTheOldCipherAndReachTheCallback() {
        // An uninitialised Cipher makes encryption throw IllegalStateException, which must reach
        // the callback rather than escape, with no value written.
        handler(Cipher.getInstance("AES/CBC/PKCS5Padding")).onSuccess(null)
        assertSame(oldCipher, storage.storageCipher)
        assertEquals(IllegalStateException::class.java, outcomes.single()!!.javaClass)
        assertEquals(null, preferences.getString("token", null))

        val cause = Exception("cancelled")
        handler(oldCipher.cipher).onFailure(cause)
        val wrapped = outcomes[1] as Exception
        assertEquals("Migration cancelled: Biometric authentication failed", wrapped.message)
        assertSame(cause, wrapped.cause)
        // A Throwable given as the prompt's result is thrown out of onSuccess instead of going to
        // the callback.
        assertThrows(SecurityException::class.java) { handler(oldCipher.cipher).onSuccess(SecurityException()) }
    }
}
