package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.video.Quality
import androidx.camera.video.Recording
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Caméra vidéo du TÉLÉPHONE (CameraX) : un seul téléphone, donc une seule instance.
 * L'enregistrement lui-même tourne dans le foreground service [PhoneCamService].
 */
object PhoneCam {
    val state = mutableStateOf("")            // "" = arrêtée, "starting" = lancement en cours
    val since = mutableLongStateOf(0L)
    val lastError = mutableStateOf("")
    // Aperçu caméra partagé.
    val preview = mutableStateOf<Preview?>(null)
    // Qualités proposées, de la plus haute à la plus basse.
    val QUALITIES = listOf("UHD", "FHD", "HD", "SD")
    val sensed = mutableStateOf<String?>(null)

    // ── Réglages persistés (défaut arrière, FHD, 30i/s, stab ON, son ON) ──
    var lens: String            // "back" | "front"
        get() = Prefs.sp.getString("cam_lens", "back") ?: "back"
        set(v) = Prefs.sp.edit().putString("cam_lens", v).apply()
    var quality: String         // "UHD" | "FHD" | "HD" | "SD"
        get() = Prefs.sp.getString("cam_quality", "FHD") ?: "FHD"
        set(v) = Prefs.sp.edit().putString("cam_quality", v).apply()
    var fps: Int
        get() = Prefs.sp.getInt("cam_fps", 30)
        set(v) = Prefs.sp.edit().putInt("cam_fps", v).apply()
    var stab: Boolean
        get() = Prefs.sp.getBoolean("cam_stab", true)
        set(v) = Prefs.sp.edit().putBoolean("cam_stab", v).apply()
    var audio: Boolean
        get() = Prefs.sp.getBoolean("cam_audio", true)
        set(v) = Prefs.sp.edit().putBoolean("cam_audio", v).apply()
    /** Orientation enregistrée : "auto" | "land" | "land2" | "port". */
    var orientation: String
        get() = Prefs.sp.getString("cam_orient", "auto") ?: "auto"
        set(v) = Prefs.sp.edit().putString("cam_orient", v).apply()

    /** Nom canonique → Quality CameraX (inconnu → FHD). */
    fun qualityOf(name: String): Quality = when (name) {
        "UHD" -> Quality.UHD
        "HD" -> Quality.HD
        "SD" -> Quality.SD
        else -> Quality.FHD
    }

    /** Quality CameraX → nom canonique affiché. */
    fun nameOf(q: Quality): String = when (q) {
        // Any other Quality, including LOWEST or HIGHEST, is shown as "FHD".
        Quality.UHD -> "UHD"; Quality.HD -> "HD"; Quality.SD -> "SD"; else -> "FHD"
    }

    /**
     * Cadences proposables pour un capteur donné : les cadences FIXES (min==max)
     * qu'il annonce, à défaut la cadence haute de chacune de ses plages, bornées
     * à 10–480 i/s, sans doublon et triées.
     */
    fun fpsChoices(ranges: List<Pair<Int, Int>>): List<Int> {
        // Fixed rates win. [(15,30),(30,30),(60,60)] gives [30, 60].
        val fixed = ranges.filter { it.first == it.second }.map { it.second }
        // With no fixed rate, each range's upper bound is used, so [(15,30),(15,60)] gives [30,
        // 60]. An empty list gives an empty result.
        val candidates = fixed.ifEmpty { ranges.map { it.second } }
        // Rates outside 10–480, such as 500, are dropped.
        return candidates.filter { it in 10..480 }.distinct().sorted()
    }

    /** Repères "rotation" CameraX figés à l'enregistrement. */
    fun rotationOf(o: String): Int = when (o) {
        "port" -> Surface.ROTATION_0
        "land2" -> Surface.ROTATION_270
        else -> Surface.ROTATION_90
    }

    /**
     * Orientation déduite de la gravité : null si le téléphone est à plat ou
     * trop peu incliné pour trancher.
     */
    fun orientFromGravity(x: Float, y: Float, z: Float): String? {
        // Gravity near 9.8 along z means the phone lies flat, and with x and y both under 3 the
        // tilt is too small to tell. Example: (0, 9.8, 0.5) gives "port", (9.8, 0, 0) gives
        // "land", and (-9.8, 0, 0) gives "land2".
        if (abs(z) > 8.5f || (abs(x) < 3f && abs(y) < 3f)) return null
        // When |y| equals |x|, the result is "port".
        return if (abs(y) >= abs(x)) "port" else if (x > 0f) "land" else "land2"
    }

    internal var recording: Recording? = null

    /** Vidéo du téléphone enregistrée : URI et plage [startMs, endMs] en ms. */
    data class Clip(val uri: String, val startMs: Long, val endMs: Long)

    fun encode(c: List<Clip>): String =
        JSONArray().apply {
            /**
             * The short keys "u", "s" and "e" must stay in step with decode.
             */
            c.forEach { put(JSONObject().put("u", it.uri).put("s", it.startMs).put("e", it.endMs)) }
        }.toString()

    /**
     * Bad JSON or a missing key in any entry yields an empty list, so the whole buffer is lost
     * rather than partly read.
     */
    fun decode(t: String): List<Clip> = runCatching {
        JSONArray(t).let { a -> (0 until a.length()).map { a.getJSONObject(it).run { Clip(getString("u"), getLong("s"), getLong("e")) } } }
    }.getOrDefault(emptyList())

    /**
     * Le meilleur clip pour une plage de session : celui qui la recouvre le plus
     * (≥10 s, sinon rien — un clip de 3 s capté par erreur ne se rattache pas).
     */
    fun best(clips: List<Clip>, from: Long, to: Long): Clip? = clips
        .map { it to (minOf(it.endMs, to) - maxOf(it.startMs, from)) }
        .filter { it.second >= 10_000L }
        .maxByOrNull { it.second }
        ?.first

    /** Buffer des vidéos captées (borné à 60 entrées, persisté entre processus). */
    var clips: List<Clip>
        get() = decode(Prefs.sp.getString("cam_clips", "[]") ?: "[]")
        set(v) = Prefs.sp.edit().putString("cam_clips", encode(v.takeLast(60))).apply()

    /** Permissions à demander : caméra, plus micro si le son est activé. */
    fun perms(): List<String> = listOfNotNull(
        android.Manifest.permission.CAMERA,
        android.Manifest.permission.RECORD_AUDIO.takeIf { audio },
    )
    fun allowed(ctx: Context) = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

    fun micAllowed(ctx: Context) = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    fun selector(): CameraSelector =
        if (lens == "front") CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

    fun start(ctx: Context) {
        // A non-empty state means the camera is starting or running, so repeated calls never
        // launch a second service.
        if (state.value.isNotEmpty()) return
        if (!allowed(ctx)) {
            // Pas d'autorisation caméra : pas de vidéo, mais c'est tracé.
            RunLog.w("camera", "Caméra du téléphone : autorisation refusée, pas de vidéo")
            return
        }
        // This is set before the launch so that a stop() arriving during startup sees "starting"
        // and stops the service.
        state.value = "starting"
        lastError.value = ""
        val i = Intent(ctx, PhoneCamService::class.java)
        try {
            ContextCompat.startForegroundService(ctx, i)
        } catch (e: Exception) {
            // Service non lançable : on revient à l'arrêt (pas d'état « starting »
            // fantôme) et l'échec est tracé.
            state.value = ""
            RunLog.w("camera", "Caméra du téléphone impossible à lancer : ${e.javaClass.simpleName}")
        }
    }

    fun stop(ctx: Context) {
        // On ferme d'abord l'enregistrement en cours pour que le clip soit finalisé.
        recording?.stop()
        // Cleared so that a second stop() does not stop the same recording again.
        recording = null
        // Service encore en cours de lancement : on l'arrête ici.
        if (state.value == "starting") {
            state.value = ""
            ctx.stopService(Intent(ctx, PhoneCamService::class.java))
        }
    }

    /**
     * Rattache une vidéo du téléphone à la session (buffer [clips], clip qui
     * recouvre le plus la plage du run). Idempotent (déjà liée → rien).
     * Vrai si une vidéo vient d'être liée.
     */
    fun attach(s: TrackSession): Boolean {
        // A start time of zero or less means the run never started. An existing link returns
        // false, which keeps attach idempotent.
        if (s.startedAt <= 0L || s.videoPhone.isNotEmpty()) return false
        // The run covers [startedAt, startedAt + durationMs]. A clip overlapping it by less than
        // 10 s is ignored.
        val c = best(clips, s.startedAt, s.startedAt + s.durationMs) ?: return false
        // The clip's start time is stored alongside its URI.
        Repo.saveSession(s.copy(videoPhone = c.uri, videoPhonePts = c.startMs))
        RunLog.i("camera", "Vidéo du téléphone jointe à la session ${s.number}")
        VideoNas.kick(PitBoxApp.instance)
        return true
    }

    /**
     * Rattache les vidéos aux sessions des dernières 24 h ; un échec sur une
     * session n'interrompt pas les autres.
     */
    internal fun attachRecent() {
        // The window is 24 × 3,600,000 = 86,400,000 ms. runCatching keeps one failing session from
        // stopping the loop.
        Repo.data.sessions.filter { it.startedAt > System.currentTimeMillis() - 24 * 3600_000L }.forEach { runCatching { attach(it) } }
    }
}
