package ch.quavivia.nassync.backup

import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.guard.DeleteGuard
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasException
import ch.quavivia.nassync.net.NasResult
import ch.quavivia.nassync.settings.NasStore
import ch.quavivia.nassync.tech.TechFolders
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Dated backups in the app folder's `_Backups/`:
 * `YYYY-MM-DD_HHMMSS_<device>[_avant-restauration].<ext>`, encrypted by [BackupCipher]
 * when that option is on.
 */
class Backups(private val store: NasStore, private val envelopeId: String, private val ext: String) {

    /** Set for hosts that wait for the user: (user, version); no automatic backup without a user. */
    var waitForUser: (() -> Pair<String, Long>)? = null

    private val nameRx = Regex("""^(\d{4}-\d{2}-\d{2})_(\d{6})_(.+?)(_avant-restauration)?\.${Regex.escape(ext)}$""")

    private fun dir(root: List<String>) = root + TechFolders.BACKUPS

    private fun safe(device: String) = device.trim().replace(Regex("""[\\/:*?"<>|]"""), "-").ifEmpty { "?" }

    /** Encrypts with the passphrase; null without one. */
    fun encode(plain: ByteArray): ByteArray? {
        val p = store.passphrase()
        if (p.isEmpty()) return null
        return BackupCipher(p, envelopeId).seal(plain)
    }

    /** Opens an encrypted envelope; any other content is returned as it is. */
    fun decode(raw: ByteArray): ByteArray {
        val sealed = SealedFile.parse(raw) ?: return raw
        if (sealed.version != BackupCipher.VERSION) throw UnsupportedBundleException(sealed.version)
        val p = store.passphrase()
        if (p.isEmpty()) throw PassphraseRequiredException()
        return BackupCipher(p, envelopeId).open(sealed) ?: throw WrongPassphraseException()
    }

    /** Writes a backup; returns its name, or null when it must be encrypted and no passphrase is set. */
    fun save(c: NasClient, root: List<String>, bytes: ByteArray, device: String, beforeRestore: Boolean = false): String? {
        val body = if (store.settings().backupEncrypt) encode(bytes) ?: return null else bytes
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"))
        val name = "${stamp}_${safe(device)}${if (beforeRestore) "_avant-restauration" else ""}.$ext"
        c.ensureDirs(dir(root))
        c.putStream(dir(root) + name, body.size.toLong(), { body.inputStream() }, {})
        NasLog.i("sauvegarde", "Sauvegarde $name écrite")
        return name
    }

    /** The folder's backups, newest first. */
    fun list(c: NasClient, root: List<String>): List<BackupInfo> =
        c.entries(dir(root)).filter { !it.isFolder }.mapNotNull { e ->
            nameRx.matchEntire(e.name)?.groupValues?.let { g ->
                BackupInfo(e.name, LocalDate.parse(g[1]), g[3], g[4].isNotEmpty(), g[2])
            }
        }.sortedByDescending { "${it.date}_${it.time}" }

    /** A backup's content, decrypted. */
    fun read(c: NasClient, root: List<String>, name: String): ByteArray =
        decode(c.getBytes(dir(root) + name) ?: throw NasException(NasResult.Failed("HTTP 404", 404)))

    /**
     * Before a restore: reads the chosen backup, then saves the current state ([current])
     * as a "before restore" backup; returns the content to restore.
     */
    fun prepareRestore(c: NasClient, root: List<String>, name: String, current: ByteArray, device: String): ByteArray {
        val data = read(c, root, name)
        save(c, root, current, device, beforeRestore = true) ?: throw PassphraseRequiredException()
        return data
    }

    /**
     * Keeps this device's [KEEP] newest backups. When the deletion needs a confirmation
     * ([DeleteGuard]) and [confirmed] is false, nothing is deleted and the count to delete
     * is returned; otherwise 0.
     */
    fun rotate(c: NasClient, root: List<String>, confirmed: Boolean = false): Int {
        val all = list(c, root)
        val excess = all.filter { it.device == safe(store.deviceName) }.drop(KEEP)
        if (excess.isEmpty()) return 0
        if (!confirmed && DeleteGuard.needsConfirm(excess.size, all.size)) return excess.size
        excess.forEach { c.delete(dir(root) + it.name) }
        NasLog.i("sauvegarde", "${excess.size} ancienne(s) sauvegarde(s) effacée(s)")
        return 0
    }

    /** Automatic backup, one per day and destination [dest]. */
    fun auto(c: NasClient, root: List<String>, bytes: ByteArray, device: String, dest: String): String? {
        if (!store.settings().backupAuto) return null
        waitForUser?.let { if (it().first.isBlank()) return null }
        val day = LocalDate.now().toString()
        if (store.str("bk_auto_$dest") == day) return null
        val name = save(c, root, bytes, device) ?: run {
            NasLog.w("sauvegarde", "Sauvegarde automatique pas faite : chiffrement sans phrase de passe")
            return null
        }
        store.putStr("bk_auto_$dest", day)
        rotate(c, root)
        return name
    }

    companion object {
        const val KEEP = 30
    }
}
