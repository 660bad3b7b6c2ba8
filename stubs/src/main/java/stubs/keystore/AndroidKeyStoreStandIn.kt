/*
 * Registers a JCA provider named AndroidKeyStore whose key store, AES generator and RSA pair
 * generator share one in-memory alias map, so a key generated under a spec's alias is then found
 * by the store.
 */
package stubs.keystore

/*
 * STAND-IN for the Android Keystore (a device facility that Robolectric, the app's host here, does not offer).
 * The host (tests, the launcher) calls AndroidKeyStoreStandIn.install() once; the app's own code then gets its
 * "AndroidKeyStore" KeyStore, KeyGenerator (AES) and KeyPairGenerator (RSA) as it asks for them. Keys are real
 * software keys held in memory for the process, under the alias of the KeyGenParameterSpec; nothing is persisted.
 */

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private class Entry(val key: Key, val cert: Certificate?)
    private val entries = ConcurrentHashMap<String, Entry>()

    /** Registers the provider; one left by another Robolectric sandbox (another class loader) is replaced. */
    fun install() {
        if (Security.getProvider(NAME) is Provider) return
        Security.removeProvider(NAME)
        Security.addProvider(Provider())
    }

    /** Forgets every key, as a new install of the app would. */
    fun clear() = entries.clear()

    const val NAME = "AndroidKeyStore"

    class Provider : java.security.Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
            put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
        }
    }

    /** Certificate of a generated key pair: it only carries the public key. */
    private class PublicCert(private val pub: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = pub.encoded
        /**
         * Accepts any key, unlike the Android Keystore's X.509 certificate, whose verify checks
         * the signature.
         */
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "stand-in certificate of ${pub.algorithm} key"
        override fun getPublicKey(): PublicKey = pub
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.cert?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.cert
        /**
         * Each call gives the present time, unlike the Android Keystore, which gives the date the
         * entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.cert == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bits = if (s.keySize > 0) s.keySize else 256
            // The spec's purposes, modes and padding are not enforced, and getEncoded exposes the
            // key bytes, unlike the Android Keystore, whose keys are restricted to their spec and
            // return a null encoding.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            entries[s.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
        }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialised")
            val g = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            g.initialize(if (s.keySize > 0) s.keySize else 2048)
            val kp = g.generateKeyPair()
            entries[s.keystoreAlias] = Entry(kp.private, PublicCert(kp.public))
            return kp
        }
    }
}
