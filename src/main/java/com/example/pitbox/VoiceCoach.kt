package com.example.pitbox

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlin.math.roundToInt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

/**
 * Le coach vocal : à chaque tour, il annonce le temps (et l'écart au record) et, si le tour n'est
 * pas le meilleur, un conseil tiré d'une comparaison avec le meilleur tour.
 *
 * Synthèse vocale Android (TextToSpeech), dans la langue choisie dans l'app (français par défaut).
 */
object VoiceCoach {

    private var tts: TextToSpeech? = null
    private var ready = false

    // Tour en cours (enregistré) + meilleur tour observé (référence du conseil).
    private val rec = LapRecorder()
    private var bestTrace: LapTrace? = null
    private var bestMs: Long? = null

    /**
     * Read from preferences on each access, defaulting to true. Setting it also starts or stops
     * the speech engine.
     */
    var on: Boolean
        get() = Prefs.sp.getBoolean("vc_on", true)
        set(v) { Prefs.sp.edit().putBoolean("vc_on", v).apply(); if (v) init(PitBoxApp.instance) else shutdown() }

    /** Annoncer le temps de chaque tour. */
    var sayLap: Boolean
        get() = Prefs.sp.getBoolean("vc_lap", true)
        set(v) { Prefs.sp.edit().putBoolean("vc_lap", v).apply() }

    /** Annoncer un conseil après un tour plus lent que le meilleur. */
    var sayTip: Boolean
        get() = Prefs.sp.getBoolean("vc_tip", true)
        set(v) { Prefs.sp.edit().putBoolean("vc_tip", v).apply() }

    /** Prépare la synthèse vocale (une seule fois). */
    fun init(ctx: Context) {
        // Only one engine is kept. Setup is asynchronous, and ready stays false until the callback
        // reports success.
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                // An empty app language falls back to French.
                tts?.language = Locale.forLanguageTag(Prefs.lang.ifEmpty { "fr" })
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
            }
            RunLog.i("voix", if (ready) "Coaching vocal prêt" else "Synthèse vocale indisponible sur ce téléphone")
        }
    }

    fun shutdown() {
        runCatching { tts?.shutdown() }
        tts = null
        ready = false
    }

    /** Repart à zéro pour une nouvelle session. */
    fun newSession() {
        rec.reset(); bestTrace = null; bestMs = null
    }

    /** Amorce le meilleur tour comme référence (s'il bat celui déjà connu). */
    fun seed(tr: LapTrace?, ms: Long?) {
        if (tr == null || ms == null) return
        val best = bestMs
        // An equal time does not replace the reference. Only a strictly faster lap does.
        if (best != null && ms >= best) return
        bestTrace = tr; bestMs = ms
    }

    /** Un échantillon de télémétrie du tour en cours. */
    fun point(distM: Double, lapMs: Long, kmh: Double, gLong: Double, gLat: Double) {
        if (on) rec.add(distM, lapMs, kmh, gLong, gLat)
    }

    /** Un tour vient de se terminer : on l'enregistre, on l'annonce, et on conseille si besoin. */
    fun lapDone(lap: Int, ms: Long) {
        if (!on) return
        // The trace is taken before reset. The recorder is cleared even when finish gives null.
        val trace = rec.finish(lap)
        rec.reset()
        // The previous best is captured before the update, so the announcement and tip compare
        // against it rather than this lap.
        val prevBest = bestMs
        val c = AppLocale.wrap(PitBoxApp.instance)
        val parts = ArrayList<String>()
        if (sayLap) {
            parts += VoiceTips.lapWords(ms)
            if (prevBest != null) {
                parts += if (ms < prevBest) c.getString(R.string.vc_best)
                else c.getString(R.string.vc_slower, delta(c, ms - prevBest))
            }
        }
        // Conseil : seulement si ce tour n'est pas le meilleur et qu'on a une référence à comparer.
        val ref = bestTrace
        // With no previous best, MAX_VALUE makes this false. A lap that ties the best still gets a
        // tip.
        if (sayTip && trace != null && ref != null && ms >= (prevBest ?: Long.MAX_VALUE)) {
            VoiceTips.worst(trace, ref)?.let { (corner, verb, loss) ->
                val key = when (verb) {
                    "earlier" -> R.string.vc_t_earlier
                    "later" -> R.string.vc_t_later
                    "exit" -> R.string.vc_t_exit
                    else -> R.string.vc_t_carry
                }
                parts += c.getString(key, corner)
                // Consigné dans le journal.
                RunLog.i("voix", "Conseil : virage $corner ($verb), ${"%.2f".format(loss)} s perdues")
            }
        }
        // The best time moves even without a trace, and the older trace then stays as the
        // reference.
        if (prevBest == null || ms < prevBest) { bestMs = ms; if (trace != null) bestTrace = trace }
        if (parts.isNotEmpty()) say(parts.joinToString(". "))
    }

    /** Un delta : en dixièmes sous une seconde, en secondes sinon. */
    fun delta(ctx: Context, ms: Long): String =
        if (ms < 1000) ctx.getString(R.string.vc_tenths, (ms / 100.0).roundToInt().coerceAtLeast(1))
        else ctx.getString(R.string.vc_seconds, String.format(Locale.forLanguageTag(Prefs.lang.ifEmpty { "fr" }), "%.1f", ms / 1000.0))

    fun say(text: String) {
        if (tts == null) init(PitBoxApp.instance)
        // Text that arrives before the engine reports ready is dropped, not queued.
        if (!ready) return
        // QUEUE_FLUSH cuts off any announcement still being spoken.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pitbox")
    }
}

/** Carte de réglage du coach vocal : activation, temps au tour, conseils, et essai de la voix. */
@Composable
fun VoiceCoachCard() {
  // Local copies of the VoiceCoach settings drive recomposition. Each switch writes both the local
  // state and VoiceCoach so the two stay in step.
  var on by remember { mutableStateOf(VoiceCoach.on) }
  var lap by remember { mutableStateOf(VoiceCoach.sayLap) }
  var tip by remember { mutableStateOf(VoiceCoach.sayTip) }
  PCard {
    CardTitle(stringResource(R.string.vc_title))
    HintText(stringResource(R.string.vc_hint))
    SwitchRow(stringResource(R.string.vc_on), on, { on = it; VoiceCoach.on = it })
    // The lap, tip and test controls are shown only while the coach is enabled.
    if (on) {
      SwitchRow(stringResource(R.string.vc_lap), lap, { lap = it; VoiceCoach.sayLap = it })
      SwitchRow(stringResource(R.string.vc_tip), tip, { tip = it; VoiceCoach.sayTip = it })
      PSecondaryButton(stringResource(R.string.vc_test), {
        // The click runs outside composition, where stringResource is unavailable, so the sample
        // is read through the wrapped app context.
        VoiceCoach.say(AppLocale.wrap(PitBoxApp.instance).getString(R.string.vc_sample))
      })
      HintText(stringResource(R.string.vc_need))
    }
  }
}
