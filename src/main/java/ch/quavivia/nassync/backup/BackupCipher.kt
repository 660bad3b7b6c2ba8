/*
 * Turns backup bytes into a JSON envelope encrypted with AES-GCM under a key derived from a
 * passphrase, and turns such envelopes back into bytes. seal uses the salt fixed at construction
 * with a fresh IV on each call. open derives its key from the salt and iteration count stored in
 * the envelope. Derived keys are cached per salt and count, so repeated calls skip the costly
 * derivation. Both directions bind the envelope id as associated data, so an envelope sealed under
 * another id fails authentication.
 */
package ch.quavivia.nassync.backup

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class BackupCipher(
    passphrase: String,
    private val envelopeId: String = ENVELOPE_ID,
    private val iterations: Int = DEFAULT_ITERATIONS,
) {
    /**
     * NFC normalization makes composed and decomposed accented input give the same key.
     */
    private val secret = Normalizer.normalize(passphrase, Normalizer.Form.NFC).toCharArray()
    private val salt = randomBytes(SALT_BYTES)
    private val keys = ConcurrentHashMap<String, SecretKey>()

    private fun key(salt: ByteArray, iterations: Int): SecretKey {
        // The cache entry is per count and salt, for example "600000:" followed by the Base64
        // salt.
        val keyId = "$iterations:${salt.encode()}"
        keys[keyId]?.let { return it }
        val spec = PBEKeySpec(secret, salt, iterations, KEY_BITS)
        val created = try {
            SecretKeySpec(SecretKeyFactory.getInstance(KDF).generateSecret(spec).encoded, "AES")
        } finally {
            // Wipes the spec's password copy even when derivation throws.
            spec.clearPassword()
        }
        // If two threads derive the same key at once, both return the first one stored.
        return keys.putIfAbsent(keyId, created) ?: created
    }

    fun seal(plain: ByteArray): ByteArray {
        val iv = randomBytes(IV_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(salt, iterations), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(envelopeId.toByteArray())
        return SealedFile(
            app = envelopeId,
            version = VERSION,
            iterations = iterations,
            salt = salt.encode(),
            iv = iv.encode(),
            data = cipher.doFinal(plain).encode(),
        ).toJson().toByteArray()
    }

    internal fun open(sealed: SealedFile): ByteArray? {
        // Bounds the iteration count before any derivation, so an envelope cannot demand unlimited
        // work.
        if (
            sealed.iterations !in 1..MAX_ITERATIONS ||
            sealed.app != envelopeId
        ) {
            return null
        }
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(sealed.salt.decode(), sealed.iterations),
                GCMParameterSpec(TAG_BITS, sealed.iv.decode()),
            )
            cipher.updateAAD(envelopeId.toByteArray())
            cipher.doFinal(sealed.data.decode())
        } catch (_: GeneralSecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    companion object {
        const val VERSION = 1
        const val ENVELOPE_ID = "kairos-encrypted"
        const val MIN_PASSPHRASE_LENGTH = 10
        const val DEFAULT_ITERATIONS = 600_000

        private const val SALT_BYTES = 16
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val KEY_BITS = 256
        private const val MAX_ITERATIONS = 10_000_000
        private const val KDF = ""
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private val random = SecureRandom()

        private fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
        private fun ByteArray.encode(): String = Base64.getEncoder().encodeToString(this)
        private fun String.decode(): ByteArray = Base64.getDecoder().decode(this)
        /**
         * Checks only the length in UTF-16 chars, before normalization.
         */
        fun isAcceptable(passphrase: String): Boolean = passphrase.length >= MIN_PASSPHRASE_LENGTH
    }
}
