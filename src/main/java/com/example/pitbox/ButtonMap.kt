package com.example.pitbox

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Fonctions des touches du casque (appui court / long / double), réglées
 * dans les préférences, avec un repli par défaut quand rien n'est réglé.
 */

object ButtonMap {
    // touches reconnues
    val KEYS = listOf("vol_up", "vol_down", "play", "next", "prev")

    // fonctions proposables par appui court / long (le départ en court, l'arrêt en long)
    val SHORT = listOf("none", "start", "mark", "mark_good", "mark_bad",
        "voice_note", "announce", "coach", "dash_next", "dash_prev")
    val LONG = listOf("none", "stop", "mark", "mark_good", "mark_bad",
        "voice_note", "announce", "coach", "dash_next", "dash_prev")
    // double appui : ni départ ni arrêt
    val DOUBLE = listOf("none", "mark", "mark_good", "mark_bad",
        "voice_note", "announce", "coach", "dash_next", "dash_prev")

    // fenêtre du double appui
    const val DOUBLE_MS = 350L

    const val SHORT_P = "s"  // suffixe du réglage de l'appui court
    const val LONG_P = "l"   // suffixe du réglage de l'appui long
    const val DOUBLE_P = "d" // suffixe du réglage du double appui

    // ouvert depuis l'écran : les boutons de tableau de bord agissent aussi hors session
    @Volatile
    var dashOpen = false

    // incrémenté à chaque réglage pour faire recomposer les lecteurs
    val tick: MutableIntState = mutableIntStateOf(0)

    /**
     * Four media codes all map to "play". Any other key code returns null.
     */
    fun keyOf(code: Int): String? = when (code) {
        KeyEvent.KEYCODE_VOLUME_UP -> "vol_up"
        KeyEvent.KEYCODE_VOLUME_DOWN -> "vol_down"
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> "play"
        KeyEvent.KEYCODE_MEDIA_NEXT -> "next"
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "prev"
        else -> null
    }

    // repli sans réglage : volume bas = départ (court) / Stop (long),
    // volume haut = marque, suivant / précédent = tableau de bord
    fun default_(key: String, isRec: Boolean): String = when {
        key == "vol_down" && !isRec -> "start"
        key == "vol_down" && isRec -> "stop"
        key == "vol_up" && !isRec -> "mark"
        key == "next" && !isRec -> "dash_next"
        key == "prev" && !isRec -> "dash_prev"
        else -> "none"
    }

    private const val HOLD_MS = 800L

    /** Vrai si l'appui commence au plus [DOUBLE_MS] ms après le relâchement
     *  précédent, à [prevUpAt]. 0 = l'appui précédent ne compte pas. */
    fun isDouble(prevUpAt: Long, downAt: Long): Boolean =
        prevUpAt > 0L && downAt - prevUpAt in 0..DOUBLE_MS

    /**
     * A "stop" needs a 3000 ms hold; every other long action needs HOLD_MS (800 ms).
     */
    fun holdMs(action: String): Long = if (action == "stop") 3000L else HOLD_MS

    /** Rang d'un tour : un de plus par tour STRICTEMENT plus rapide
     *  (égalité = même rang). */
    fun rank(times: List<Long>, ms: Long): Int =
        1 + times.count { it < ms }

    /**
     * Actions not listed below ("stop", "mark", "mark_good", "mark_bad", "voice_note", "announce")
     * apply only while recording.
     */
    fun applies(action: String, isRec: Boolean, startOpen: Boolean): Boolean =
        when (action) {
            "none" -> false
            // le « Départ » ne vaut qu'à l'arrêt, quand le départ est ouvert
            "start" -> !isRec && startOpen
            // tableau de bord : en session, ou quand il est ouvert à l'écran
            "dash_next", "dash_prev" -> isRec || dashOpen
            // le coaching vocal se règle à tout moment
            "coach" -> true
            else -> isRec
        }

    /** Fonctions effectives (court, long) d'une touche : « none » pour
     *  celles qui ne s'appliquent pas dans l'état courant. */
    fun plan(short: String, long: String,
             isRec: Boolean, startOpen: Boolean): Pair<String, String> =
        (if (applies(short, isRec, startOpen)) short else "none") to
            (if (applies(long, isRec, startOpen)) long else "none")

    fun action(key: String, long: Boolean): String {
        // Reading tick inside a composition subscribes the caller, so a later set() or reset()
        // recomposes it.
        tick.intValue // recomposition après réglage
        val raw = Prefs.str("btn_${key}_${if (long) LONG_P else SHORT_P}")
        // An empty string means unset, because reset() writes empty strings instead of removing
        // the keys.
        val chosen = raw.takeIf { it.isNotEmpty() }
        // A value outside this gesture's list, such as "stop" saved for a short press, is ignored
        // like an unset one.
        val valid = chosen?.takeIf { it in (if (long) LONG else SHORT) }
        // The long flag is passed as isRec. So vol_down falls back to "start" on a short press and
        // "stop" on a long one, and long presses on other keys fall back to "none".
        return valid ?: default_(key, long)  // réglé, ou repli
    }

    fun set(key: String, long: Boolean, action: String) {
        Prefs.putStr("btn_${key}_${if (long) LONG_P else SHORT_P}", action)
        // The increment comes after the write, so recomposing readers see the new value.
        tick.intValue++
    }

    /** Action réglée sur le double appui (fenêtre [DOUBLE_MS] ms),
     *  « none » sans réglage valide. */
    fun double_(key: String): String {
        tick.intValue
        val raw = Prefs.str("btn_${key}_${DOUBLE_P}")
        // An empty or unknown value gives "none", since double presses have no fallback.
        return raw.takeIf { it in DOUBLE } ?: "none"
    }

    fun setDouble(key: String, action: String) {
        Prefs.putStr("btn_${key}_${DOUBLE_P}", action)
        tick.intValue++
    }

    /** Remet tous les boutons du casque à « jamais réglé » : la lecture
     *  retombe sur les replis de [default_]. Efface les 15 clés
     *  `btn_{touche}_{s|l|d}` (5 touches × 3 gestes), puis incrémente le
     *  compteur de réglages pour faire recomposer le panneau. */
    fun reset() {
        // 5 keys × 3 gestures gives 15 entries.
        for (k in KEYS) for (p in listOf(SHORT_P, LONG_P, DOUBLE_P))
            Prefs.putStr("btn_${k}_$p", "")
        tick.intValue++
    }

    /** Au moins deux tableaux de bord enregistrés : les boutons de tableau
     *  de bord n'agissent qu'à partir de DEUX. */
    fun dashMulti(): Boolean =
        listOf("p", "l", "s").sumOf { Dash.sets(it).size } >= 2

    fun run(action: String) {
        val now = System.currentTimeMillis()
        // Text spoken here comes from a context wrapped with the app locale.
        val ctx = AppLocale.wrap(PitBoxApp.instance)
        when (action) {
            "mark" -> Bookmarks.add(now)
            "mark_good" -> Bookmarks.add(now, "good")
            "mark_bad" -> Bookmarks.add(now, "bad")
            "voice_note" -> VoiceNote.toggle(PitBoxApp.instance)
            // tableau de bord suivant / précédent, seulement s'il y en a plusieurs
            "dash_next" -> if (ButtonMap.dashMulti()) Dash.next.intValue++
            "dash_prev" -> if (ButtonMap.dashMulti()) Dash.prev.intValue++
            "coach" -> {
                // The toggle comes first, so the log line and the spoken confirmation describe the
                // new state.
                VoiceCoach.on = !VoiceCoach.on
                RunLog.i("boutons", "Coaching vocal " +
                    (if (VoiceCoach.on) "remis" else "coupé") + " par un bouton")
                VoiceCoach.init(PitBoxApp.instance)
                VoiceCoach.say(ctx.getString(
                    if (VoiceCoach.on) R.string.btn_coach_on else R.string.btn_coach_off))
            }
            "announce" -> {
                // résumé du dernier tour, à la demande
                val v = RbDash.view.value
                val text = when {
                    v.lastMs == null -> ctx.getString(R.string.btn_ann_none)
                    else -> buildList {
                        add(VoiceTips.lapWords(v.lastMs))
                        val best = v.bestMs
                        // A lap slower than the best speaks the gap: a last lap of 61 200 ms
                        // against a best of 60 000 ms gives a delta of 1 200 ms. An equal or
                        // faster lap speaks the best-lap message instead.
                        if (best != null && v.lastMs > best) {
                            add(ctx.getString(R.string.vc_slower, VoiceCoach.delta(ctx, v.lastMs - best)))
                        }
                        else if (best != null) add(ctx.getString(R.string.vc_best))
                        // rang parmi les tours, seulement s'il y en a plusieurs
                        val laps = RbDash.lapTimes()
                        // Rank uses a strict comparison, so laps [60 000, 61 200, 61 200] with a
                        // last lap of 61 200 give rank 2 of 3.
                        if (laps.size > 1) add(ctx.getString(R.string.btn_ann_rank,
                            ButtonMap.rank(laps, v.lastMs), laps.size))
                    }.joinToString(". ")
                }
                RunLog.i("boutons", "Annonce vocale demandée")
                VoiceCoach.say(text)
            }
        }
    }

    // libellés traduits dans les réglages
    fun keyName(key: String): Int = when (key) {
        "vol_up" -> R.string.btn_k_vol_up
        "vol_down" -> R.string.btn_k_vol_down
        "play" -> R.string.btn_k_play
        "next" -> R.string.btn_k_next
        else -> R.string.btn_k_prev
    }

    /**
     * dash_next uses the btn_a_dash label, and any unknown value shows the "none" label.
     */
    fun actionName(a: String): Int = when (a) {
        "start" -> R.string.btn_a_start
        "stop" -> R.string.btn_a_stop
        "mark" -> R.string.btn_a_mark
        "mark_good" -> R.string.btn_a_good
        "mark_bad" -> R.string.btn_a_bad
        "dash_next" -> R.string.btn_a_dash
        "dash_prev" -> R.string.btn_a_dash_prev
        "voice_note" -> R.string.btn_a_voice
        "announce" -> R.string.btn_a_announce
        "coach" -> R.string.btn_a_coach
        else -> R.string.btn_a_none
    }
}
