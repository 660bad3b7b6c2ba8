package com.example.pitbox

import ch.quavivia.nassync.backup.BackupCipher
import ch.quavivia.nassync.backup.SealedFile
import java.security.GeneralSecurityException
import org.json.JSONObject

/**
 * Fichiers chiffrés par phrase secrète (agenda KAIROS, copie du cardio) : l'enveloppe
 * « kairos-encrypted » de BackupCipher, en texte JSON.
 */
object KairosCrypto {
    fun isEncrypted(raw: String): Boolean = sealed(raw) != null

    fun encrypt(plain: String, pass: String): String =
        String(BackupCipher(pass).seal(plain.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)

    /** Texte en clair et nombre d'itérations de l'enveloppe ; lève une exception si la phrase est refusée. */
    fun decrypt(raw: String, pass: String): Pair<String, Int> {
        val s = sealed(raw) ?: throw IllegalArgumentException("pas une enveloppe chiffrée")
        val plain = BackupCipher(pass).open(s) ?: throw GeneralSecurityException("phrase secrète refusée")
        return String(plain, Charsets.UTF_8) to s.iterations
    }

    private fun sealed(raw: String): SealedFile? = runCatching {
        val o = JSONObject(raw)
        SealedFile(
            app = o.getString("app"), version = o.getInt("version"), iterations = o.getInt("iterations"),
            salt = o.getString("salt"), iv = o.getString("iv"), data = o.getString("data"),
        )
    }.getOrNull()?.takeIf { it.app == BackupCipher.ENVELOPE_ID }
}
