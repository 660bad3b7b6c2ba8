/*
 * PitBoxHost plugs PitBox into the shared sync engine by implementing SyncHost. It supplies the
 * app's identity values, localized texts, Compose widgets and a count of pending actions, and it
 * reads and writes the backup file. A backup is one JSON object holding a format tag, a version,
 * the device name, the stripped database and the exported preferences. dataOf reads either that
 * wrapper or a bare data export. importData then either merges that data or restores it completely
 * through Repo.replaceAll.
 */
package com.example.pitbox

import android.content.Context
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.settings.OnlineService
import ch.quavivia.nassync.tech.DeviceEntry
import ch.quavivia.nassync.tech.FormatInfo
import org.json.JSONObject

/**
 * Personnalisation PitBox du moteur de sync commun (:nassync).
 */
object PitBoxHost : SyncHost {

    const val RENAME_KEY = "pitbox"

    override val appName = "PitBox"
    override fun localized(ctx: Context) = AppLocale.wrap(ctx)
    override val renameKey = "" // renommage générique (sans clé)
    /**
     * Any failure while looking up the package info yields 0L instead of throwing.
     */
    override fun appVersion(): Long = runCatching {
        val app = PitBoxApp.instance
        PackageInfoCompat.getLongVersionCode(
            app.packageManager.getPackageInfo(app.packageName, 0))
    }.getOrDefault(0L)
    override fun baseFormat(): FormatInfo = SyncEngine.baseFormat()
    override fun knownDevices(nas: NasClient, appRoot: List<String>): List<DeviceEntry> =
        SyncEngine.knownDevices(nas, appRoot)

    override val secretAlias = "pitbox_secrets"
    override val envelopeId = "pitbox-encrypted"
    override val backupExt = "json"
    override val userFolderLevel = true
    override val deviceFolderMarkers = listOf("donnees")
    /**
     * Returns zero, one or two messages: conflicts first, then guard items, each only when its
     * count is above zero.
     */
    override fun pendingActions(): List<String> {
        val app = PitBoxApp.instance
        val t = AppLocale.wrap(app)
        val c = SharedData.conflicts(app).size
        val g = NasGuard.pending().size
        return listOfNotNull(
            if (c > 0) t.getString(R.string.pa_conflicts, c) else null,
            if (g > 0) t.getString(R.string.pa_guard, g) else null)
    }
    override fun syncNow() {
        RunLog.i("sauvegarde", "Sauvegarde demandée (Sauvegarde et synchro)")
        ManualSync.request(PitBoxApp.instance)
    }
    override val notificationIcon: Int = R.drawable.ic_stat_pitbox
    /**
     * Returns an empty list when the bytes do not parse. Otherwise it formats the counts of cars,
     * days, sessions and expenses into one line.
     */
    override fun previewLines(bytes: ByteArray): List<String> {
        val d = dataOf(bytes) ?: return emptyList()
        return listOf(AppLocale.wrap(PitBoxApp.instance).getString(
            R.string.bk282_preview,
            d.cars.size, d.days.size, d.sessions.size, d.expenses.size))
    }
    @Composable override fun MediaChoice(
            service: OnlineService, onChange: (OnlineService) -> Unit) {
        HintText(stringResource(R.string.bk282_media_table))
    }
    @Composable override fun Above() = GommeTalk(mood = SyncState.mood(),
        bubble = stringResource(R.string.wiz_nas_bubble), bubbleWidth = 100.dp, animate = false)
    /**
     * A null or blank model name falls back to "Android".
     */
    override fun suggestDeviceName(): String = (Build.MODEL ?: "").ifBlank { "Android" }
    @Composable override fun OwnZone() { PitBoxOwnZone() }
    /**
     * Periodic sync is only rescheduled when a NAS is configured. Pauses are always cleared by
     * writing 0L, and the widgets are refreshed last.
     */
    override fun settingsChanged() {
        val app = PitBoxApp.instance
        if (Prefs.nasConfigured) SyncScheduler.schedulePeriodic(app)
        // Lever les pauses en cours (NAS et services en ligne).
        Prefs.nasPauseUntil = 0L
        for (s in Prefs.cloudServices()) Prefs.setCloudPause(s, 0L)
        HomeWidgets.updateAll(app)
    }

    // ---- Sauvegarde / restauration ----

    /** Fichier de sauvegarde : la base complète + les préférences. */
    fun backupBytes(ctx: Context): ByteArray = JSONObject()
        .put("format", "pitbox-backup")
        .put("version", 1)
        .put("device", Prefs.deviceName)
        .put("data", PitJson.write(VideoNas.strip(Repo.data)))
        .put("settings", runCatching { JSONObject(Prefs.exportJson()) }.getOrElse { JSONObject() })
        .toString(1).toByteArray(Charsets.UTF_8)

    /** Contenu exporté : le fichier de sauvegarde (base + préférences). */
    override suspend fun exportData() = backupBytes(PitBoxApp.instance)

    /** Extrait le bloc « data » (accepte aussi un export seul). */
    private fun dataOf(bytes: ByteArray): PitData? = runCatching {
        // Without a "data" key the whole object is read as the data, so a bare export also parses.
        // Any parse error makes the function return null.
        val o = JSONObject(bytes.toString(Charsets.UTF_8))
        PitJson.read(o.optJSONObject("data") ?: o)
    }.getOrNull()

    override suspend fun importData(bytes: ByteArray, replace: Boolean): Boolean {
        // Unreadable bytes return false and leave local data untouched.
        val data = dataOf(bytes) ?: return false
        if (!replace) {
            // Fusion avec les données locales.
            Repo.mergeFromSync(data)
            SharedSync.dataChanged(); return true
        }
        // Restauration complète : les fiches du fichier reçoivent une date
        // récente, et tout ce qui n'est pas dans le fichier est marqué supprimé.
        val now = System.currentTimeMillis()
        // The data goes through JSON so that every collection in Merge3.COLS can be stamped the
        // same way without knowing its record type.
        val j = PitJson.write(data)
        for (col in Merge3.COLS) {
            val a = j.optJSONArray(col) ?: continue
            for (i in 0 until a.length()) a.getJSONObject(i).put("updatedAt", now)
        }
        // Collects the ids of every record in the file across all collections, as one set.
        val ids = Merge3.COLS.flatMap { col ->
            val a = j.optJSONArray(col) ?: return@flatMap emptyList<String>()
            (0 until a.length()).map { a.getJSONObject(it).optString("id") }
        }.toSet()
        val cur = Repo.data
        // Local ids that are absent from the file. For example, with local cars A and B and a file
        // holding only A, this gives {B}.
        val goner = (
            cur.cars.map { it.id } + cur.tyreSets.map { it.id } + cur.days.map { it.id } +
            cur.sessions.map { it.id } + cur.expenses.map { it.id }
        ) - ids
        val read = PitJson.read(j)
        // Tombstones for ids that the file brings back are dropped so those records stay alive.
        // Every id in goner gets a tombstone dated now, so B from the example above is marked
        // deleted.
        val final = read.copy(
            deleted = read.deleted.filterKeys { it !in ids } +
                goner.associateWith { now }
        )
        // The stamped records and the adjusted deletion map replace the whole local database in
        // one call.
        Repo.replaceAll(final)
        NasLog.i("sauvegarde", "Restauration : ${ids.size} fiche(s) remises, ${goner.size} retirée(s)")
        return true
    }
}
