package com.example.pitbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import kotlinx.coroutines.CoroutineScope

// Enlève des sessions les adresses de vidéos d'AUTRES appareils. On ne supprime rien du DISQUE.
// Une adresse reste si elle est vide, si elle a une permission persistée, ou si elle désigne
// ici un fichier dont le nom commence par PitBox (notre sortie de téléchargement locale).
internal suspend fun CoroutineScope.dropForeignVideoAddresses(ctx: Context) {
    val cr = ctx.contentResolver
    // Matched as text, so a stored address must equal the persisted URI string exactly.
    val granted = cr.persistedUriPermissions.map { it.uri.toString() }.toSet()
    fun mine(u: String): Boolean {
        if (u.isEmpty()) return true
        if (u in granted) return true
        // A failed query, for example one refused without permission, counts as foreign, so the
        // address is dropped and the pass keeps going.
        return runCatching {
            cr.query(Uri.parse(u), arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> c.moveToFirst() && (c.getString(0) ?: "").startsWith("PitBox") }
                ?: false
        }.getOrDefault(false)
    }
    var n = 0
    for (s in Repo.data.sessions) {
        val c = s.copy(
            video = s.video.takeIf { mine(it) } ?: "",
            videoFull = s.videoFull.takeIf { mine(it) } ?: "",
            videoHud = s.videoHud.takeIf { mine(it) } ?: "",
            videoPhone = s.videoPhone.takeIf { mine(it) } ?: ""
        )
        // Only sessions that actually changed are saved and counted.
        if (c != s) {
            Repo.saveSession(c)
            n++
        }
    }
    if (n > 0) RunLog.i("videos", "Adresses de vidéos d'autres appareils retirées : $n session(s)")
    // The flag is written even when n is 0.
    Prefs.sp.edit().putBoolean("vid_clean_v1", true).apply()
}
