package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Synchronisation vidéo ↔ données (télémétrie). Télémètre courant ([curTel]/[curSid]) et demande de
 * positionnement ([seekTel]/[seekN]/[seekAt]) sont des états partagés par un objet unique.
 */
object VideoSync {
    /** Télémètre affiché par la lecture courante (ou `null`). */
    val curTel = mutableStateOf<Long?>(null)

    /** Sid de la session à laquelle appartient [curTel]. */
    @Volatile
    var curSid: String? = null

    /** Temps télémètre demandé par le dernier [seek]. */
    val seekTel = mutableStateOf<Long?>(null)

    // Horodatage (ms) de la dernière demande de positionnement
    @Volatile
    var seekAt = 0L

    val seekN = mutableIntStateOf(0)

    /** Demande à la vidéo de se placer à [telMs] ; ouvre la section vidéo et, si [show], y navigue. */
    fun seek(telMs: Long, show: Boolean = true) {
        seekTel.value = telMs
        seekAt = System.currentTimeMillis()
        // The counter changes on every call, so observers react even when seekTel receives the
        // same value again.
        seekN.intValue = seekN.intValue + 1
        Folds.set("s_video", true)
        if (show) {
            Folds.goTo.value = "s_video"
        }
        RunLog.i("video", "Vidéo demandée à ${Units.lap(telMs)} (marque-page)")
    }

    /**
     * Temps télémètre courant pour la session [sid] : celui du lecteur s'il joue cette session, sinon
     * celui du curseur ramené au début de session ; `null` s'il tombe hors de [0, durationMs].
     */
    fun here(
        sid: String,
        playerSid: String?,
        playerTel: Long?,
        cursorAbs: Long?,
        startedAt: Long,
        durationMs: Long,
    ): Long? {
        // The player time is used only when the player holds this sid and its time is non-null.
        // Otherwise the cursor is used, for example 10 500 − 10 000 = 500.
        val cand = (if (playerSid == sid) playerTel else null)
            ?: cursorAbs?.minus(startedAt)
        // Both bounds are inclusive. An out-of-range time gives null, not a clamped value.
        return cand?.takeIf { it in 0..durationMs }
    }

    /** Temps télémètre (ms) d'une position du fichier après offset de synchro. */
    fun telMs(posMs: Long, recordedAt: Long?, startedAt: Long, shiftS: Double) =
        (recordedAt?.minus(startedAt) ?: 0L) + posMs + (shiftS * 1000).toLong()

    /** Position (ms fichier) d'un temps télémètre. */
    fun posMs(telMs: Long, recordedAt: Long?, startedAt: Long, shiftS: Double): Long {
        // This is the inverse of telMs, using the same truncation. With recordedAt 12 000,
        // startedAt 10 000 and a shift of 1.5 s, tel 5000 maps to position 1500.
        val cut = recordedAt?.minus(startedAt) ?: 0L
        return telMs - cut - (shiftS * 1000).toLong()
    }

    /** Distance au sample d'index ABSOLU [i], s'il tombe dans la fenêtre chargée
     *  ([first]–…) ; hors fenêtre → null. */
    fun cursorDist(i: Int, first: Int, dist: FloatArray): Float? =
        if (i >= first && i < first + dist.size) dist[i - first] else null
}

/**
 * Carte « Vidéos » : niveau de synchro (0‑3), types de vidéos, options NAS, consentement HR
 * et état en cours.
 */
@Composable
fun VideoSyncCard() {
    val ctx = LocalContext.current
    var lvl by remember { mutableFloatStateOf(VideoNas.level.toFloat()) }

    PCard {
        CardTitle(stringResource(R.string.vs_title))
        // steps = 2 over 0..3 gives four stops (0, 1, 2, 3), and rounding in onValueChange keeps
        // lvl a whole number. The level is saved and a cycle started only when the drag ends, so
        // one drag triggers one kick.
        Slider(
            value = lvl,
            onValueChange = { v: Float -> lvl = v.roundToInt().toFloat() },   // arrondi à l'entier
            valueRange = 0f..3f,
            steps = 2,
            onValueChangeFinished = {
                VideoNas.level = lvl.toInt()
                RunLog.i("videos", "Synchro des vidéos : niveau ${lvl.toInt()}")
                VideoNas.kick(ctx)
            },
        )
        // les 4 niveaux sur une ligne, le niveau courant en couleur primaire
        val names = listOf(
            R.string.vs_l0, R.string.vs_l1, R.string.vs_l2, R.string.vs_l3,
        )
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            names.forEachIndexed { i, nId ->
                Text(
                    stringResource(nId), Modifier.weight(1f),
                    color = if (i == lvl.toInt())
                        MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
        // explication en clair du niveau courant
        val lvlD = when (lvl.toInt()) {
            // Any value above 2 falls back to the level-3 text.
            0 -> R.string.vs_d0; 1 -> R.string.vs_d1; 2 -> R.string.vs_d2; else -> R.string.vs_d3
        }
        BodyText(stringResource(lvlD))

        // sélection des types de vidéos à synchroniser
        Text(stringResource(R.string.vs_kinds), fontSize = 15.sp)
        for (k in VideoNas.KINDS) {
            // The state is remembered per checkbox and read from VideoNas only on first
            // composition. Each change writes to both the local state and VideoNas.
            var on by remember { mutableStateOf(VideoNas.kindOn(k)) }
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = on, onCheckedChange = { on = it; VideoNas.setKind(k, it) })
                Text(stringResource(when (k) {
                    "hud" -> R.string.vs_k_hud
                    "light" -> R.string.vs_k_light
                    "phone" -> R.string.vs_k_phone
                    else -> R.string.vs_k_full
                }))
            }
            // sous-réglage propre au « plein écran »
            if (k == "full" && on) {
                // This sub-option is composed only while the "full" kind is checked.
                var ch by remember { mutableStateOf(VideoNas.fullCharging) }
                androidx.compose.foundation.layout.Row(
                    Modifier.fillMaxWidth().padding(start = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = ch, onCheckedChange = { ch = it; VideoNas.fullCharging = it })
                    Text(stringResource(R.string.vs_full_charging))
                }
            }
        }
        HintText(stringResource(R.string.vs_hint))

        // options « NAS uniquement », par direction (source / export)
        var nSrc by remember { mutableStateOf(VideoNas.nasOnlySrc) }
        var nExp by remember { mutableStateOf(VideoNas.nasOnlyExp) }
        Text(stringResource(R.string.vs_nasonly_title), fontSize = 15.sp)
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = nSrc, onCheckedChange = { nSrc = it; VideoNas.nasOnlySrc = it })
            Text(stringResource(R.string.vs_nasonly_src))
        }
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = nExp, onCheckedChange = { nExp = it; VideoNas.nasOnlyExp = it })
            Text(stringResource(R.string.vs_nasonly_exp))
        }
        // The hint appears as soon as either direction is set to NAS only.
        if (nSrc || nExp) HintText(stringResource(R.string.vs_nasonly_hint))

        // consentement HR : bloqué → simple rappel ; sinon une demande par session en attente
        // et le réglage « toujours »
        if (VideoNas.hrBlocked()) {
            HintText(stringResource(R.string.vs_hr_cloud))
        } else {
            // This iterates over a copy of hrPending, so the list stays fixed while allowHr may
            // change the set.
            VideoNas.hrPending.toList().forEach { sid -> HrVideoPrompt(sid) }
            var always by remember { mutableStateOf(VideoNas.hrAlways) }
            SwitchRow(
                stringResource(R.string.vs_hr_always),
                always,
                {
                    // Only switching on starts an immediate cycle. Switching off just saves the
                    // setting.
                    always = it; VideoNas.hrAlways = it
                    if (it) VideoNas.kick(ctx, true)   // l'activation déclenche un cycle immédiat
                },
                stringResource(R.string.vs_hr_always_hint),
            )
        }

        // remplissage du stockage de l'app
        StorageBar()

        // en cours : progression ; à l'arrêt : dernier résultat ; le bouton lance un cycle immédiat
        val st = VideoNas.state.value
        // A non-empty state means a cycle is running. Until countTotal is above zero, the start
        // text is shown instead of progress.
        if (st.isNotEmpty()) {
            Text(
                if (VideoNas.countTotal.intValue > 0) VideoNas.progressText(ctx)
                else stringResource(R.string.vs_notif_start),
            )
        } else {
            VideoNas.lastResult.value.takeIf { it.isNotEmpty() }?.let { res ->
                val msg = if (res == "fail") stringResource(R.string.vs_fail) else {
                    val n = res.split('/')
                    // Any result other than "fail" is read as two integers separated by '/'. For
                    // example, "3/5" passes 3 and 5 to vs_last.
                    stringResource(R.string.vs_last, n[0].toInt(), n[1].toInt())
                }
                HintText(msg)
            }
        }
        // The button is disabled while a cycle runs, so two immediate cycles cannot be started
        // from here.
        PSecondaryButton(
            stringResource(R.string.vs_now),
            { VideoNas.kick(ctx, true) },
            Modifier.fillMaxWidth(),
            enabled = st.isEmpty(),
        )
    }
}

/** Jauge d'occupation du stockage de l'app + paliers orange/rouge. */
@Composable
fun StorageBar() {
    // A timestamp of zero or less hides the whole gauge.
    if (Prefs.storeAt <= 0L) return   // pas encore mesuré
    val used = Prefs.storeUsed
    val free = Prefs.storeFree
    val p = StorageUse.pct(used, free)
    val gb = stringResource(R.string.vs_gb); val mb = stringResource(R.string.vs_mb)
    Text(
        stringResource(R.string.st_line, VideoNas.sizeText(used, gb, mb),
            VideoNas.sizeText(used + free, gb, mb), p),
        fontSize = 14.sp,
    )
    val col = when (StorageUse.level(p)) {
        2 -> androidx.compose.ui.graphics.Color(0xFFD32F2F)
        1 -> androidx.compose.ui.graphics.Color(0xFFF57C00)
        else -> MaterialTheme.colorScheme.primary
    }
    // p is a percentage, so 85 gives a bar filled to 0.85.
    androidx.compose.material3.LinearProgressIndicator(
        progress = { p / 100f }, Modifier.fillMaxWidth().padding(vertical = 4.dp), color = col)
    // The "full" hint shows at both the orange and the red levels.
    if (StorageUse.level(p) >= 1) {
        HintText(stringResource(R.string.st_full))
    }
}

/** Demande, pour une session, s'il faut lier le pouls — visible uniquement tant que la
 *  session est en attente HR et que le HR n'est pas bloqué. */
@Composable
fun HrVideoPrompt(sessionId: String) {
    // The check is repeated here so the prompt disappears once the session is allowed or HR
    // becomes blocked, whoever calls it.
    if (sessionId !in VideoNas.hrPending || VideoNas.hrBlocked()) return
    val ctx = LocalContext.current
    // An unknown session id shows nothing, and an unknown day leaves the date empty.
    val s = Repo.data.sessions.firstOrNull { it.id == sessionId } ?: return
    val date = Repo.day(s.dayId)?.date?.let { com.example.pitbox.prettyDate(it) } ?: ""
    GommeMsg(stringResource(R.string.vs_hr_ask, s.number, date), Mood.CALM)
    PButton(stringResource(R.string.vs_hr_ok),
        { VideoNas.allowHr(ctx, sessionId) }, Modifier.fillMaxWidth())
}
