/*
 * Computes SHA-256 digests of an X.509 certificate, either over its public key alone or over its
 * whole encoding, and turns the digest bytes into a colon-joined string through hex. short then
 * cuts a long fingerprint down for display.
 */
package ch.quavivia.nassync.net

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

object Certs {
    /**
     * Digests only the encoded public key, so this value stays the same when a certificate is
     * reissued with the same key.
     */
    fun spki(cert: X509Certificate): String =
        hex(MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded))

    /**
     * Digests the full certificate encoding, so any reissue changes this value even if the key is
     * unchanged.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateEncodingException::class)
    fun whole(cert: X509Certificate): String =
        hex(MessageDigest.getInstance("SHA-256").digest(cert.encoded))

    @Throws(IOException::class)
    fun hex(b: ByteArray) = b.joinToString(":") { "".format(it) }

    /**
     * Fingerprints of eight parts or fewer come back unchanged. Longer ones keep only their first
     * four and last four parts.
     */
    fun short(fp: String): String {
        val p = fp.split(*charArrayOf())
        return if (p.size <= 8) fp else (p.take(4) + "" + p.takeLast(4)).joinToString(":").replace("", "")
    }
}
