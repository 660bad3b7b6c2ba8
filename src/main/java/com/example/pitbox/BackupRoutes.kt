package com.example.pitbox

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * La feuille de choix « destinations de sauvegarde ».
 * Pour chaque type de contenu, des colonnes : garder sur le téléphone, NAS et
 * en ligne. Une case se coche ou se décoche ; certaines sont verrouillées.
 */
object BackupRoutes {
    data class Cell(
        val fixed: Boolean,   // verrouillée en coché
        val on: Boolean,
        val why: String = "",
        val key: String = "", // clé de préférence si décochable
        val warn: String = "" // clé du message d'avertissement
    )

    const val DATA = "data"
    const val MEASURES = "measures"
    const val PHOTOS = "photos"
    const val LIGHT = "light"
    const val FULL = "full"
    const val PHONE = "phone"
    const val HUD = "hud"
    const val HUD_HR = "hudhr"
    const val CARDIO = "cardio"
    const val LOGS = "logs"

    // Raison affichée sous une case verrouillée.
    const val WHY_BASE = "base"
    const val WHY_NEEDED = "needed"
    const val WHY_SHOWN = "shown"
    const val WHY_CARDIO = "cardio"
    const val WHY_HEALTH = "health"
    const val WHY_HEAVY = "heavy"
    const val WHY_LOGS = "logs"

    // Message d'avertissement d'une case.
    const val WARN_BPM = "bpm"
    const val WARN_CARDIO = "cardio"
    const val WARN_HEAVY = "heavy"
    const val WARN_LOGS = "logs"

    val ROWS = listOf(DATA, MEASURES, PHOTOS, LIGHT, FULL, PHONE, HUD, HUD_HR, CARDIO, LOGS)

    /**
     * La case d'une ligne : colonne 0 pour le téléphone, colonne 1 pour le NAS
     * (ou en ligne si la destination principale est en ligne), colonne 2 pour
     * l'en ligne.
     */
    fun cell(row: String, col: Int, primaryOnline: Boolean): Cell {
        // Column 1 reads the online keys when the main destination is online, so with
        // primaryOnline true, columns 1 and 2 share the same preferences.
        val online = col == 2 || (col == 1 && primaryOnline)
        return when (row) {
            DATA -> Cell(true, true, WHY_BASE)
            MEASURES -> if (col == 0) Cell(true, true, WHY_NEEDED) else Cell(true, true, WHY_BASE)
            PHOTOS -> if (col == 0) Cell(true, true, WHY_SHOWN)
                else if (online) Cell(false, true, key = "bk_photos_online")
                else Cell(false, true, key = "bk_photos_nas")
            LIGHT -> if (col == 0) Cell(false, true, key = "vid_keep_light")
                else if (online) Cell(false, false, key = "vid_online_light")
                else Cell(false, true, key = "vid_kind_light")
            // FULL and PHONE share this branch. On the NAS column only PHONE starts checked,
            // because of row != FULL.
            FULL, PHONE -> if (col == 0) Cell(false, true, key = "vid_keep_$row")
                else if (online) Cell(false, false, key = "vid_online_$row", warn = WARN_HEAVY)
                else Cell(false, row != FULL, key = "vid_kind_$row")
            HUD -> if (col == 0) Cell(false, true, key = "vid_keep_hud")
                else if (online) Cell(false, false, key = "vid_online_hud")
                else Cell(false, true, key = "vid_kind_hud")
            HUD_HR -> if (col == 0) Cell(false, true, key = "vid_keep_hudhr")
                else if (online) Cell(false, false, key = "vid_online_hudhr", warn = WARN_BPM)
                else Cell(false, false, key = "vid_hr_always")
            CARDIO -> if (col == 0) Cell(true, true, WHY_NEEDED)
                else if (online) Cell(false, false, key = "hr_online", warn = WARN_CARDIO)
                else Cell(false, false, key = "hr_nas")
            else -> if (col == 0) Cell(true, true, WHY_NEEDED)
                else if (online) Cell(false, false, key = "logs_online", warn = WARN_LOGS)
                else Cell(true, true, WHY_BASE)
        }
    }

    /** Valeur par défaut d'une case tant qu'elle n'a pas été réglée. */
    private fun def(key: String): Boolean {
        // The keep boxes start checked unless the matching nasonly preference is set: source for
        // full, light and phone, export for the two HUD kinds.
        val sp = Prefs.sp
        return when (key) {
            // côté source : « garder sur le téléphone »
            "vid_keep_full" -> !sp.getBoolean("vid_nasonly_src", false)
            "vid_keep_light", "vid_keep_phone" -> !sp.getBoolean("vid_nasonly_src", false)
            // côté export
            "vid_keep_hudhr", "vid_keep_hud" -> !sp.getBoolean("vid_nasonly_exp", false)
            "vid_hr_always", "hr_nas" -> false
            "vid_kind_full" -> false
            "vid_online_hudhr" -> false
            "vid_online_full", "vid_online_phone" -> false
            "vid_online_hud" -> Prefs.onlineVideos
            "vid_online_light" -> Prefs.onlineVideos
            "logs_online" -> false
            "hr_online" -> false
            else -> true
        }
    }

    /**
     * hr_nas is never stored in these preferences. It is read from Prefs.hrNas.
     */
    fun get(key: String): Boolean =
        if (key == "hr_nas") Prefs.hrNas else Prefs.sp.getBoolean(key, def(key))

    fun set(key: String, v: Boolean) {
        // Writing hr_nas goes through HrStore and passes the current Prefs.hrCloud along
        // unchanged.
        if (key == "hr_nas") HrStore.setBackups(PitBoxApp.instance, v, Prefs.hrCloud)
        else Prefs.sp.edit().putBoolean(key, v).apply()
        // le cardio en ligne relance la sauvegarde de HrStore
        if (key == "hr_online") HrStore.refreshBackup(PitBoxApp.instance)
        RunLog.i("sauvegarde", "Quoi et où : $key ${if (v) "coché" else "décoché"}")
    }

    /**
     * Vraie si le contenu de cette case va vraiment là-bas : une case sans clé
     * donne sa valeur figée, sinon la préférence.
     */
    fun isOn(row: String, col: Int, primaryOnline: Boolean): Boolean {
        val c = cell(row, col, primaryOnline)
        // Locked cells have an empty key, so their value comes from Cell.on and no preference is
        // read.
        return if (c.key.isEmpty()) c.on else get(c.key)
    }

    /** Une vidéo de ce type peut-elle partir en ligne ? */
    fun onlineOn(kind: String): Boolean = when (kind) {
        "hud" -> get("vid_online_hud") || get("vid_online_hudhr") // l'une ou l'autre case suffit
        "more", "light" -> get("vid_online_light")
        "full" -> get("vid_online_full")
        "phone" -> get("vid_online_phone")
        else -> false
    }

    /** Au moins une vidéo peut-elle partir en ligne ? */
    fun anyOnline(): Boolean = listOf("light", "hud", "full", "phone").any { onlineOn(it) }

    /**
     * Porte du téléversement en ligne d'un enregistrement : pour le HUD, la case
     * dépend de la présence du cardio.
     */
    fun onlineAllowed(kind: String, hudHr: Boolean): Boolean {
        // Unlike onlineOn, which accepts either HUD box, only the box that matches whether cardio
        // is present counts here.
        if (kind == "hud") return get(if (hudHr) "vid_online_hudhr" else "vid_online_hud")
        return onlineOn(kind)
    }

    /** Synchro entre appareils, en marche par défaut. */
    var sharedSync: Boolean
        get() = Prefs.sp.getBoolean("shared_sync_on", true)
        set(v) {
            Prefs.sp.edit().putBoolean("shared_sync_on", v).apply()
            RunLog.i("sauvegarde", "Synchro entre appareils ${if (v) "en marche" else "coupée"}")
        }

    // ===== Politique de gestion de la place (écran Sauvegarde) =====
    // Une vidéo reste sur le téléphone selon sa case « garder ».
    fun keep(kind: String, hr: Boolean): Boolean = when (kind) {
        "hud" -> get(if (hr) "vid_keep_hudhr" else "vid_keep_hud")
        "full", "light", "phone" -> get("vid_keep_$kind")
        else -> true // autres types : toujours gardés
    }

    /**
     * Retrait permis seulement si la vidéo n'est pas à garder, qu'elle a au
     * moins une destination demandée et qu'elle les a toutes atteintes.
     */
    fun mayRemove(keep: Boolean, targets: List<Boolean>): Boolean =
        !keep && targets.isNotEmpty() && targets.all { it }

    /**
     * La vidéo peut-elle quitter le téléphone ? Chaque destination demandée
     * compte comme atteinte si sa clé est dans [done] (préfixe « c| » pour le
     * cloud).
     */
    fun uploadedEverywhere(sid: String, kind: String, uri: String, hudSrc: String, hr: Boolean, done: Set<String>): Boolean {
        // With a webdav NAS, the NAS slot follows the online boxes instead of the NAS ones.
        val primaryOnline = Prefs.nasKind == "webdav"
        val key = VideoNas.key(sid, kind, uri)
        val targets = mutableListOf<Boolean>()
        if (Prefs.nasConfigured) {
            val wanted = if (primaryOnline) onlineAllowed(kind, hr)
                else VideoNas.kindOn(kind) && (kind != "hud" || !hr || VideoNas.hrAllowed(sid))
            if (wanted) targets.add(key in done)
        }
        // The cloud copy is tracked under "c|" plus the same key, so a NAS upload never counts as
        // the cloud one.
        if (Prefs.cloudConfigured && onlineAllowed(kind, hr)) targets.add("c|$key" in done)
        return mayRemove(keep(kind, hr), targets)
    }

    // ===== Chiffres de l'écran =====
    private fun dirSize(d: File?): Long =
        d?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    /** Taille en octets par ligne du tableau ; un contenu illisible compte 0. */
    fun sizes(ctx: Context): Map<String, Long> {
        val m = HashMap<String, Long>()
        m[DATA] = DataStore.file(ctx).length()
        m[MEASURES] = runCatching { dirSize(TelemetryStore.dir(ctx)) }.getOrDefault(0L)
        m[PHOTOS] = runCatching { dirSize(Photos.dir(ctx)) }.getOrDefault(0L)
        for (s in Repo.data.sessions) {
            // The LIGHT row adds the main video and every extra video listed in videoMore.
            m[LIGHT] = (m[LIGHT] ?: 0L) + sizeOf(ctx, s.video) + MoreVideos.parse(s.videoMore).sumOf { sizeOf(ctx, it.uri) }
            m[FULL] = (m[FULL] ?: 0L) + sizeOf(ctx, s.videoFull)
            m[PHONE] = (m[PHONE] ?: 0L) + sizeOf(ctx, s.videoPhone)
            // HUD size is counted under HUD_HR only when the HUD metadata has hr true. Missing
            // metadata counts under HUD.
            val cardio = VideoNas.hudMeta(s.id)?.optBoolean("hr") ?: false
            val k = if (cardio) HUD_HR else HUD
            m[k] = (m[k] ?: 0L) + sizeOf(ctx, s.videoHud)
        }
        return m
    }

    /**
     * A blank URI, a null descriptor or any failure to open it counts as 0 bytes.
     */
    private fun sizeOf(ctx: Context, uri: String): Long =
        if (uri.isBlank()) 0L
        else runCatching {
            ctx.contentResolver.openFileDescriptor(Uri.parse(uri), "r")?.use { it.statSize.coerceAtLeast(0L) } ?: 0L
        }.getOrDefault(0L)

    /** Total des tailles des lignes cochées. */
    fun needed(sizes: Map<String, Long>, on: (String) -> Boolean): Long =
        ROWS.filter { on(it) }.sumOf { sizes[it] ?: 0L }

    // ===== Relevé du stockage en ligne, mis en cache dans Prefs =====
    var cloudUsed: Long
        get() = Prefs.sp.getLong("cloud_store_used", 0L)
        set(v) = Prefs.sp.edit().putLong("cloud_store_used", v).apply()
    var cloudFree: Long
        get() = Prefs.sp.getLong("cloud_store_free", 0L)
        set(v) = Prefs.sp.edit().putLong("cloud_store_free", v).apply()
    /**
     * Each of these reads 0 until a value has been stored.
     */
    var cloudAt: Long
        get() = Prefs.sp.getLong("cloud_store_at", 0L)
        set(v) = Prefs.sp.edit().putLong("cloud_store_at", v).apply()

}
