package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

import ch.quavivia.nassync.Nas

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Décide si / quand le service de recherche en arrière-plan tourne
 * pendant une journée circuit.
 */
object NearbyBg {
    val running: MutableState<Boolean> = mutableStateOf(false)

    /** Interrupteur général, actif par défaut. */
    var on: Boolean
        get() = Prefs.sp.getBoolean("", true)
        set(v) {
            Prefs.sp.edit().putBoolean("", v).apply()
            if (v) Prefs.sp.edit().remove("ns_bg_stopped").apply() // réactiver annule l'arrêt manuel du jour
        }

    /** On ne réveille pas un service qu'on vient d'arrêter soi-même (même jour). */
    private var stoppedOn: String?
        get() = Prefs.str("ns_bg_stopped")
        set(v) { Prefs.sp.edit().putString("ns_bg_stopped", v).apply() }

    fun maybeStart(ctx: Context) {
        // Mode Eco actif : rien ne réveille la recherche en arrière-plan.
        if (com.example.pitbox.Eco.on) return
        if (on && !running.value && NearbySync.auto && NearbySync.hasKnown()
            && stoppedOn != LocalDate.now().toString() && com.example.pitbox.NearbyBg.activeNow()) {
            // À la maison (même sous-réseau que le NAS) : pas de recherche à l'arrière-plan.
            if (atHome(ctx)) {
                RunLog.d("synchro directe", "Journée circuit, mais sur le Wi-Fi de la maison : pas de recherche en arrière-plan")
                return
            }
            try { ContextCompat.startForegroundService(ctx, Intent(ctx, com.example.pitbox.NearbyBgService::class.java)) }
            catch (e: Exception) { RunLog.w("synchro directe", "Synchro en arrière-plan refusée par Android (${e.javaClass.simpleName})") }
        }
    }

    /** Le mode Eco coupe la recherche à l'arrière-plan, sans la marquer arrêtée pour la journée. */
    fun stopByEco(ctx: Context) {
        if (running.value) ctx.stopService(Intent(ctx, com.example.pitbox.NearbyBgService::class.java))
    }

    fun stopByUser(ctx: Context) {
        stoppedOn = LocalDate.now().toString()
        ctx.stopService(Intent(ctx, com.example.pitbox.NearbyBgService::class.java))
    }

    /** Fin de la journée circuit (heure de fin + 1 h), ou 22 h à défaut. */
    fun endOf(trackEnd: String): LocalTime =
        try {
            val p = trackEnd.trim().replace('h', ':').split(':')
            LocalTime.of(p[0].trim().toInt(), p.getOrNull(1)?.trim()?.ifEmpty { null }?.toInt() ?: 0).plusHours(1)
                .takeIf { it.isAfter(LocalTime.of(6, 0)) } ?: LocalTime.of(22, 0)
        } catch (e: Throwable) { LocalTime.of(22, 0) }

    fun activeNow(): Boolean {
        val d = today() ?: return false
        return active(d.date, d.trackEnd, LocalDateTime.now())
    }

    /** La journée circuit est-elle encore en cours ? (pure, testable.) */
    fun active(dayDate: String, trackEnd: String, now: LocalDateTime): Boolean =
        dayDate == now.toLocalDate().toString() && now.toLocalTime().isBefore(endOf(trackEnd))

    // ── Décideur : faut-il continuer à tourner ? (pur, testable) ────

    /** Quelle raison, si raison, d'arrêter ? Pure : l'appelant fournit les faits. */
    fun stopReason(active: Boolean, atHome: Boolean, lastActivity: Long, now: Long): String? =
        when {
            !active -> "fin de la journée"
            atHome -> "retour sur le Wi-Fi de la maison"
            lastActivity > 0 && now - lastActivity >= IDLE_MS -> "90 min sans activité"
            else -> null
        }

    /** Délai d'inactivité avant arrêt automatique (90 min). */
    const val IDLE_MS = 90L * 60 * 1000

    /** L'appareil est-il sur le Wi-Fi de la maison (même sous-réseau que le NAS) ? */
    fun atHome(ctx: Context): Boolean =
        try {
            val nas = Nas.store.settings().a1.url()
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
            val phone = cm.allNetworks
                .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
                .flatMap { cm.getLinkProperties(it)?.linkAddresses ?: emptyList() }
                .mapNotNull { la -> la.address.hostAddress?.let { it to la.prefixLength } }
            sameLan(nas, phone)
        } catch (_: Throwable) { false }

    /** L'URL du NAS est-elle dans un sous-réseau connu du téléphone ? (pur, testable) */
    fun sameLan(nasUrl: String, phone: List<Pair<String, Int>>): Boolean {
        val nas = ipv4(nasUrl.substringAfter("://").substringBefore('/').substringBefore(':')) ?: return false
        return phone.any { (ip, prefix) ->
            val a = ipv4(ip) ?: return@any false
            if (prefix !in 8..32) return@any false
            val mask = if (prefix == 32) -1 else (-1 shl (32 - prefix))
            (a and mask) == (nas and mask)
        }
    }

    private fun ipv4(s: String): Int? {
        val p = s.split('.')
        if (p.size != 4) return null
        var v = 0
        for (x in p) v = (v shl 8) or (x.toIntOrNull()?.takeIf { it in 0..255 } ?: return null)
        return v
    }

    /** Dernière activité (sessions du jour + dernière ouverture de l'appli) pour le délai d'inactivité. */
    fun lastActivity(): Long {
        val d = today() ?: return 0
        val threads = Repo.sessionsOf(d.id).maxOfOrNull { s ->
            maxOf(s.updatedAt, if (s.startedAt > 0) s.startedAt + s.durationMs else 0L)
        } ?: 0L
        return maxOf(threads, Prefs.sp.getLong("app_seen_at", 0L))
    }

    private fun today(): TrackDay? =
        Repo.data.days.firstOrNull { it.date == LocalDate.now().toString() && it.kind != "run" && it.track.isNotBlank() }
}
