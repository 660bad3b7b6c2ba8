package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.policy.NetState
import ch.quavivia.nassync.policy.SyncLevel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sync NAS des vidéos, dans les deux sens (montée et descente), dans le
 * dossier partagé `videos`.
 */
object VideoNas {

    /** Variantes de vidéo synchronisées. */
    val KINDS = listOf("light", "phone", "hud", "full")

    /** Variante activée pour la synchro. */
    fun kindOn(k: String): Boolean =
        Prefs.sp.getBoolean("vid_kind_$k", k != "full")  // défaut : tout sauf `full`
    fun setKind(k: String, on: Boolean) {
        Prefs.sp.edit().putBoolean("vid_kind_$k", on).apply()
    }

    // === NAS-only ===============================================================
    // Par session, une variante peut être gardée sur le NAS seul (clés « <sessionId>/<kind> »).

    var nasOnlySrc: Boolean
        get() = Prefs.sp.getBoolean("vid_nasonly_src", false)   // défaut : OFF
        set(v) = Prefs.sp.edit().putBoolean("vid_nasonly_src", v).apply()
    var nasOnlyExp: Boolean
        get() = Prefs.sp.getBoolean("vid_nasonly_exp", false)
        set(v) = Prefs.sp.edit().putBoolean("vid_nasonly_exp", v).apply()

    /** La variante doit-elle rester sur le NAS seul ? `hud` suit [exp], les vidéos sources suivent [src]. */
    fun keepOnNasOnly(kind: String, src: Boolean, exp: Boolean): Boolean = when (kind) {
        "hud" -> exp
        else -> src && kind in setOf("light", "phone", "full")
    }
    /** Clés « <sessionId>/<kind> » gardées sur le NAS seul. */
    fun nasOnlyKeys(): Set<String> =
        Prefs.sp.getStringSet("vid_nasonly", emptySet()) ?: emptySet()
    internal fun setNasOnly(k: String, on: Boolean) {
        val c = nasOnlyKeys()
        // `+`/`-` build a new set, so the stored one is left untouched.
        Prefs.sp.edit().putStringSet("vid_nasonly", if (on) c + k else c - k).apply()
    }
    /** Variantes NAS-only d'une session. */
    fun nasOnlyOf(sid: String): List<String> =
        nasOnlyKeys().filter { it.startsWith("$sid/") }.map { it.substringAfter("/") }

    /** Rapatriement à la demande : retire la variante du NAS seul et relance la synchro. */
    fun fetchBack(ctx: Context, sid: String, kind: String) {
        // The manual kick lets the fetch run even when automatic sync is off or the network is not
        // allowed.
        setNasOnly("$sid/$kind", false)
        RunLog.i("videos", "Rapatriement demandé ($kind)")
        kick(ctx, manual = true)
    }

    // Réglages opérationnels.

    /** Option de synchro de `full` liée à la charge (défaut : activée). */
    var fullCharging: Boolean
        get() = Prefs.sp.getBoolean("vid_full_charging", true)
        set(v) = Prefs.sp.edit().putBoolean("vid_full_charging", v).apply()

    /** Quel réseau autorise l'envoi automatique (voir `netAllowed`). */
    var level: Int   // 0=jamais, 1=wifi, 2=wifi ou data via vpn, 3=tout
        get() = Prefs.sp.getInt("vid_sync_level", 0)
        set(v) = Prefs.sp.edit().putInt("vid_sync_level", v).apply()

    /** Le niveau [level] autorise-t-il le réseau actuel ? */
    fun netAllowed(level: Int, wifi: Boolean, mobile: Boolean,
                   vpn: Boolean): Boolean = when (level) {
        0 -> false
        1 -> wifi
        // With level 2, mobile data counts only through a VPN. Any level outside 0–2 falls to the
        // last branch and allows Wi-Fi or mobile.
        2 -> wifi || (mobile && vpn)   // Wi-Fi, ou data seulement via VPN
        else -> wifi || mobile
    }

    /** Élément à descendre du NAS. */
    internal class DownItem(
        val s: TrackSession,
        val kind: String,
        val file: String,
        val meta: JSONObject,
        val more: Boolean,
    )

    /** Élément à monter vers le NAS. */
    internal class UpItem(
        val s: TrackSession,
        val kind: String,
        val uri: String,
        val size: Long,
        val hud: JSONObject?,
        val more: MoreVideos.V?,
    )

    // === Helpers purs ============================================================

    fun localOf(s: TrackSession, kind: String): String = when (kind) {
        "light" -> s.video
        "phone" -> s.videoPhone
        "full" -> s.videoFull
        else -> s.videoHud
    }

    /**
     * A `startMs` of 0 or less keeps the existing start. `full` writes `videoStartMs`, the same
     * field as `light`, and `hud` stores no start.
     */
    fun withLocal(s: TrackSession, kind: String, uri: String, startMs: Long): TrackSession =
        when (kind) {
            "light" -> s.copy(video = uri,
                videoStartMs = if (startMs > 0) startMs else s.videoStartMs)
            "phone" -> s.copy(videoPhone = uri,
                videoPhoneStartMs = if (startMs > 0) startMs else s.videoPhoneStartMs)
            "full" -> s.copy(videoFull = uri,
                videoStartMs = if (startMs > 0) startMs else s.videoStartMs)
            else -> s.copy(videoHud = uri)
        }

    /**
     * Métadonnées d'une vidéo envoyée ; `hud` en plus si fourni.
     */
    fun meta(kind: String, startMs: Long, device: String, size: Long,
             hud: JSONObject?): JSONObject = JSONObject()
        .put("kind", kind).put("startMs", startMs)
        .put("device", device).put("size", size)
        .put("createdAt", System.currentTimeMillis())
        .also { m -> if (hud != null) m.put("hud", hud) }

    /**
     * Vide les chemins vidéo de toutes les sessions.
     */
    fun strip(d: PitData): PitData = d.copy(sessions = d.sessions.map {
        it.copy(video = "", videoFull = "", videoHud = "", videoPhone = "",
            videoMore = "")
    })

    /**
     * Reprend dans [merged] les chemins vidéo locaux de [local] (vides si la
     * session n'y est pas).
     */
    fun keepLocal(merged: PitData, local: PitData): PitData {
        // If `local` holds duplicate ids, the last one wins. Sessions missing from `local` get
        // empty paths, so no path from `merged` survives.
        val loc = local.sessions.associateBy { it.id }
        return merged.copy(sessions = merged.sessions.map { s ->
            val l = loc[s.id]
            s.copy(
                video = l?.video ?: "",
                videoFull = l?.videoFull ?: "",
                videoHud = l?.videoHud ?: "",
                videoPhone = l?.videoPhone ?: "",
                videoMore = l?.videoMore ?: "",
            )
        })
    }

    // === Progress → UI ==========================================================

    /** Sens en cours ("up"/"down"), vide au repos. */
    val state: MutableState<String> = mutableStateOf("")
    val progress: MutableFloatState = mutableFloatStateOf(0f)
    /**
     * Idle exactly when `state` is empty.
     */
    val busy: Boolean get() = state.value.isNotEmpty()
    val lastResult: MutableState<String> = mutableStateOf("")

    /** Métadonnées HUD par session, en prefs. */
    fun setHudMeta(sessionId: String, m: JSONObject) {
        Prefs.sp.edit().putString("vid_hud_$sessionId", m.toString()).apply()
    }
    /**
     * A stored value that is not valid JSON reads as null instead of throwing.
     */
    fun hudMeta(sessionId: String): JSONObject? =
        Prefs.sp.getString("vid_hud_$sessionId", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Toujours autoriser l'envoi des vidéos avec les bpm, sans demander. */
    var hrAlways: Boolean
        get() = Prefs.sp.getBoolean("vid_hr_always", false)
        set(v) = Prefs.sp.edit().putBoolean("vid_hr_always", v).apply()

    /** Cette session peut partir avec les bpm (déjà autorisé ou "toujours"). */
    fun hrAllowed(sid: String): Boolean =
        hrAlways || sid in (Prefs.sp.getStringSet("vid_hr_ok", emptySet()) ?: emptySet())

    /** Autoriser l'envoi d'une session avec les bpm. */
    fun allowHr(ctx: Context, sid: String) {
        // Copy before adding, for the same reason as in `doneKeys`.
        val s = HashSet(Prefs.sp.getStringSet("vid_hr_ok", emptySet()) ?: emptySet())
        s.add(sid)
        Prefs.sp.edit().putStringSet("vid_hr_ok", s).apply()
        // Drop the request from the pending list before kicking, so the UI stops asking. The
        // manual kick runs even at level 0.
        hrPending.remove(sid)
        RunLog.i("videos", "Vidéo avec les bpm : envoi vers le NAS accepté")
        kick(ctx, manual = true)
    }

    /** Ids des sessions avec vidéo + bpm en attente d'accord. */
    val hrPending: SnapshotStateList<String> = mutableStateListOf()

    /** Clés des vidéos déjà traitées (copie modifiable). */
    internal fun doneKeys(): MutableSet<String> =
        HashSet(Prefs.sp.getStringSet("vid_done", emptySet()) ?: emptySet())

    fun markDone(key: String) {
        // Work on a copy: the set from `getStringSet` must not be changed in place.
        val k = doneKeys()
        k.add(key)
        Prefs.sp.edit().putStringSet("vid_done", k).apply()
    }

    /**
     * Only the uri's hash goes into the key. A new uri for the same session and kind yields a new
     * key, so it is no longer seen as done.
     */
    fun key(sid: String, kind: String, uri: String): String = "$sid/$kind/${uri.hashCode()}"

    // === Garde-fous wifi / charge ===============================================

    /** Le réseau actif permet-il l'envoi automatique au niveau choisi ? */
    fun netNow(ctx: Context): Boolean {
        // With no connectivity service or no active network, automatic sync waits.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val c = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return netAllowed(
            level,
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            c.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
        )
    }

    internal fun charging(ctx: Context): Boolean {
        // With a null receiver, this only reads the sticky battery broadcast and registers
        // nothing. No intent or a plugged value of 0 means not charging.
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    }

    /** Lance le service de synchro si rien ne l'empêche. */
    fun kick(ctx: Context, manual: Boolean = false) {
        // A running pass (`busy`) blocks a second start. A manual kick skips the level-0 and
        // network checks, but never the recording check or `SyncLevel`.
        if (busy || !Prefs.nasConfigured || Prefs.syncPaused) return
        if (level == 0 && !manual) return
        if (!manual && !netNow(ctx)) return
        if (SessionStart.recording) return
        if (SyncLevel.blocked(Nas.store.settings().effectiveLevel, NetState.facts(ctx), manual) != null) return
        // If the platform refuses the start, the error is only logged, and a later kick tries
        // again.
        try {
            ContextCompat.startForegroundService(ctx, Intent(ctx, VideoSyncService::class.java))
        } catch (e: Exception) {
            RunLog.d("videos", "Synchro des vidéos remise à plus tard (${e.javaClass.simpleName})")
        }
    }

    /**
     * "videos" is appended as the last path segment under the shared folder.
     */
    internal fun dir(): List<String> = SyncEngine.sharedDir() + "videos"

    /** Nom de fichier d'une vidéo supplémentaire : "more-<nom>-<secondes>". */
    fun moreFile(v: MoreVideos.V): String {
        // Lowercase, then collapse every run of characters outside a–z and 0–9 into one dash and
        // trim the ends. "GoPro Hero 11" gives "gopro-hero-11", and a name left empty falls back
        // to "gopro".
        val slug = Regex("[^a-z0-9]+").replace(v.name.lowercase(Locale.ROOT), "-")
            .trim('-')
            .ifEmpty { "gopro" }
        // Milliseconds become whole seconds: 1_234_567 gives 1234.
        return "more-$slug-${v.startMs / 1000L}"
    }

    fun cleanOnce(ctx: Context) {
        if (Prefs.sp.getBoolean("vid_clean_v1", false)) return
        PitBoxApp.scope.launch(Dispatchers.IO) {
            Prefs.sp.edit().putBoolean("vid_clean_v1", true).apply()
        }
    }

    val count: MutableIntState = mutableIntStateOf(0)
    val countTotal: MutableIntState = mutableIntStateOf(0)
    val bytesBase: MutableLongState = mutableLongStateOf(0L)
    val bytesTotal: MutableLongState = mutableLongStateOf(0L)
    val curSize: MutableLongState = mutableLongStateOf(0L)

    /**
     * Finished items plus the done share of the current one. For example, a base of 300 MB,
     * progress 0.5 and a current size of 200 MB give 400 MB.
     */
    fun bytesDone(): Long = bytesBase.longValue + (progress.floatValue * curSize.longValue).toLong()

    /**
     * `curSize` starts at 0 so the first `nextItem` adds nothing to the base. A non-empty `dir`
     * also makes `busy` true.
     */
    internal fun begin(dir: String, total: Int, bytes: Long) {
        state.value = dir
        count.intValue = 0
        countTotal.intValue = total
        bytesBase.longValue = 0L
        bytesTotal.longValue = bytes
        curSize.longValue = 0L
    }

    internal fun nextItem(size: Long) {
        // Add the finished item's full size to the base before `curSize` is overwritten. Swap
        // these and the previous item's bytes are lost from the total.
        bytesBase.longValue += curSize.longValue
        curSize.longValue = size.coerceAtLeast(0L)
        count.intValue += 1
        // Reset the fraction so the old item's progress is not applied to the new item's size.
        progress.floatValue = 0f
    }

    /**
     * From 1e9 bytes up, sizes are decimal GB with one decimal: 1_500_000_000 gives "1.5". Below
     * that, whole MB are truncated, but any non-zero size under 1 MB shows 1 rather than 0.
     */
    fun sizeText(b: Long, gb: String, mb: String): String =
        if (b >= 1_000_000_000L) {
            String.format(Locale.getDefault(), "%.1f %s", b / 1e9, gb)
        } else {
            String.format(Locale.getDefault(), "%d %s",
                (b / 1_000_000L).coerceAtLeast(if (b > 0L) 1L else 0L), mb)
        }

    fun progressText(ctx: Context): String {
        val gb = ctx.getString(R.string.vs_gb)
        val mb = ctx.getString(R.string.vs_mb)
        // The counter shows at least 1, and the total is never below it. This avoids "0/0" before
        // the first item and "3/2" if the total was low.
        val n = count.intValue.coerceAtLeast(1)
        val tot = countTotal.intValue.coerceAtLeast(n)
        val done = sizeText(bytesDone().coerceAtMost(bytesTotal.longValue.coerceAtLeast(bytesDone())), gb, mb)
        val all = sizeText(bytesTotal.longValue, gb, mb)
        return ctx.getString(if (state.value == "down") R.string.vs_down2 else R.string.vs_up2,
            n, tot, done, all)
    }

    fun hrBlocked(): Boolean = Prefs.nasKind == "webdav"

    /**
     * Variante diffusable en ligne : light, more, et hud calé sur light sans bpm.
     */
    fun onlineKindOk(kind: String, hudSrc: String?, hudHr: Boolean): Boolean = when (kind) {
        "hud" -> hudSrc == "light" && !hudHr   // cale sur light, sans bpm
        "more" -> true
        "light" -> true
        else -> false
    }

    /** Vidéos en ligne maintenant : option active, et roaming autorisé si en roaming. */
    fun onlineVideosNow(videosOn: Boolean, roaming: Boolean, roamingOk: Boolean): Boolean =
        videosOn && (!roaming || roamingOk)

    /** Itinérance : réseau cellulaire marqué en roaming. */
    fun roaming(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Roaming is only reported on cellular, when the not-roaming capability is absent. With no
        // network, it is not roaming.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
    }

    /** Passe de synchro des vidéos, sur le dispatcher IO. */
    suspend fun pass(ctx: Context, cloud: Boolean = false) {
        withContext(Dispatchers.IO) {
            videoNasPass(cloud, ctx)
        }
    }

    /** Copie locale enlevée après l'envoi : la session n'a plus que la version du NAS. */
    internal fun markNasOnly(s: TrackSession, kind: String, startMs: Long) {
        val cur = Repo.data.sessions.firstOrNull { it.id == s.id } ?: return
        Repo.saveSession(withLocal(cur, kind, "", startMs))
    }

    /** Vidéo reçue du NAS : rangée dans la session, avec son début et sa méta HUD. */
    internal fun recordDownload(s: TrackSession, item: DownItem, dst: Uri, meta: JSONObject) {
        Repo.saveSession(withLocal(s, item.kind, dst.toString(), meta.optLong("startMs")))
        meta.optJSONObject("hud")?.let { setHudMeta(s.id, it) }
    }

    /** Vidéo de l'autre GoPro reçue du NAS : ajoutée aux vidéos en plus de la session. */
    internal fun recordMoreDownload(s: TrackSession, meta: JSONObject, dst: Uri) {
        Repo.saveSession(s.copy(videoMore = MoreVideos.add(s.videoMore, meta.optString("name"), dst.toString(), meta.optLong("startMs"))))
    }
}
