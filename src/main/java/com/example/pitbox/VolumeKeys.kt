package com.example.pitbox

import android.os.SystemClock
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Boutons physiques : chaque touche reconnue par [ButtonMap] lance son action de court
 * appui, d'appui long ou de double appui.
 */
object VolumeKeys {
    /** Dernière touche reçue (pour le panneau de tests). */
    val lastKey = androidx.compose.runtime.mutableStateOf("")
    val lastTest = androidx.compose.runtime.mutableStateOf<Pair<String, String>?>(null)
    @Volatile var testOpen = false
    private var tDown = 0L
    private var tPrevUp = 0L
    private var tDouble = false

    private fun test(ev: android.view.KeyEvent, key: String?) {
        val first = ev.repeatCount == 0
        if (ev.action == android.view.KeyEvent.ACTION_DOWN && first) {
            val code = ev.keyCode
            // Unknown keys are only recorded while the test panel is open, and then they clear the
            // last test result.
            if (key == null && !testOpen) return
            lastKey.value = android.view.KeyEvent.keyCodeToString(code)
                .removePrefix("KEYCODE_")
            if (key == null) { lastTest.value = null; return }
            // Double-tap status is decided at press time, from the previous release.
            tDouble = ButtonMap.isDouble(tPrevUp, ev.eventTime)
            tDown = ev.eventTime
        }
        if (ev.action == android.view.KeyEvent.ACTION_UP && key != null) {
            val kind = kindOf(tDown, ev.eventTime, tDouble)
            lastTest.value = key to kind
            // After a double, the previous release is reset to 0, so a third quick press starts
            // fresh instead of counting as another double.
            tPrevUp = if (kind == "d") 0L else ev.eventTime
            if (testOpen) {
                RunLog.i("boutons", "Test : $key, appui " +
                    when (kind) { "l" -> "long"; "d" -> "double"; else -> "court" })
            }
        }
    }

    /** Le relâché du départ est avalé après un arrêt par appui long. */
    @Volatile private var swallowUp = false
    /** Heure du dernier appui, pour repérer un double appui. */
    private var lastTapAt = 0L
    private var pending: kotlinx.coroutines.Job? = null
    /** Progression de l'appui long qui arrête la session (de 0 à 1). */
    val hold = androidx.compose.runtime.mutableFloatStateOf(0f)
    private var job: kotlinx.coroutines.Job? = null
    @Volatile private var longDone = false
    /** Action de départ, déclenchée par un bouton. */
    var go: (() -> Unit)? = null

    // Arrêt de la session, déclenché par un bouton maintenu.
    var stop: (() -> Unit)? = null
    // Heure de l'arrêt par bouton : le départ est ignoré juste après (cf. ignoreGo).
    @Volatile private var stoppedAt = 0L

    /** Le bouton de départ doit-il être ignoré ? Il l'est quand il RELÂCHE une touche
     *  qu'on avait avalée, et quand l'enregistrement vient de s'arrêter. */
    fun ignoreGo(up: Boolean, swallow: Boolean, now: Long, stopped: Long): Boolean =
        (up && swallow) || now - stopped < QUIET_MS

    /** Le geste : long (l) à partir de 800 ms, sinon double (d) ou court (s). */
    fun kindOf(downAt: Long, upAt: Long, isDouble: Boolean): String = when {
        // Long wins over double. For example, down at 1000 and up at 1850 gives 850 ms, so "l".
        upAt - downAt >= 800L -> "l"
        isDouble -> "d"
        else -> "s"
    }

    /** Appelé pour chaque touche reçue. Renvoie true si l'événement est consommé. */
    fun handle(ev: android.view.KeyEvent): Boolean {
        val key = ButtonMap.keyOf(ev.keyCode)
        test(ev, key)
        // Touche inconnue venue d'un vrai appareil externe : notée pour le diagnostic.
        if (key == null && ev.action == android.view.KeyEvent.ACTION_DOWN) {
            val dev = ev.device
            // Only unknown keys from a non-virtual, non-alphabetic device with a nonzero vendor id
            // are noted.
            if (dev != null && !dev.isVirtual
                    && dev.keyboardType != android.view.InputDevice.KEYBOARD_TYPE_ALPHABETIC
                    && dev.vendorId != 0) {
                TechShare.noteKey(dev.name.orEmpty(),
                    android.view.KeyEvent.keyCodeToString(ev.keyCode))
            }
        }
        if (key == null) return false
        // Actions du court et du long appui, selon l'état de l'enregistrement.
        val rec = SessionStart.recording
        val (tap, hold) = ButtonMap.plan(
            ButtonMap.action(key, false),
            ButtonMap.action(key, true),
            rec, go != null
        )
        val double = ButtonMap.double(key).takeIf {
            ButtonMap.applies(it, rec, go != null)
        } ?: "none"
        // With no action for this state, the event is left to other handlers.
        if (tap == "none" && hold == "none" && double == "none") return false
        val up = ev.action == android.view.KeyEvent.ACTION_UP
        // Départ ignoré au relâché d'une touche avalée ou juste après un arrêt.
        if (tap == "start" && ignoreGo(up, swallowUp, SystemClock.elapsedRealtime(), stoppedAt)) {
            // The swallow flag lasts until the held key's release only.
            if (up) swallowUp = false
            return true
        }

        // Bouton avec appui long : l'action longue part au bout du maintien, la courte
        // au relâché si le maintien n'a pas abouti.
        if (hold != "none") {
            if (ev.action == android.view.KeyEvent.ACTION_DOWN && ev.repeatCount == 0) {
                longDone = false      // nouvel appui, sinon le relâché verrait le précédent
                startHold(hold, key)
            }
            if (up) {
                // A null job means the hold ran to its end or never started; either way the short
                // action is skipped.
                val long = longDone || job == null
                cancelHold()
                if (!long) tap(tap, double, key)
                longDone = false
            }
            return true   // consommé, même s'il ne se passe encore rien
        }

        // Le départ part au relâché, les autres actions à l'appui.
        if (tap == "start") { if (up) tap(tap, double, key) }
        else if (ev.action == android.view.KeyEvent.ACTION_DOWN && ev.repeatCount == 0) {
            tap(tap, double, key)
        }
        return true
    }

    /** Lance l'action : directe si le bouton n'a pas de double appui, sinon on attend
     *  350 ms pour voir passer un second appui. */
    private fun tap(s: String, dbl: String, key: String) {
        if (dbl == "none") {
            if (s != "none") doShort(s, key)
            return
        }
        val now = android.os.SystemClock.elapsedRealtime()
        val p = pending
        // A second tap within 350 ms of the first, while the first is still waiting, replaces the
        // short action with the double one. A tap at 5000 and one at 5300 (300 ms) make a double.
        if (p != null && p.isActive && now - lastTapAt <= 350L) {
            p.cancel(); pending = null
            RunLog.i("boutons", "Bouton $key, double appui : $dbl")
            ButtonMap.run(dbl)
            return
        }
        lastTapAt = now
        // The first tap waits 350 ms before running the short action, so a second tap can still
        // cancel it.
        pending = PitBoxApp.scope.launch(kotlinx.coroutines.Dispatchers.Main) {
            kotlinx.coroutines.delay(350L)
            pending = null
            if (s != "none") doShort(s, key)
        }
    }

    private fun doShort(a: String, key: String) {
        if (a == "start") {
            RunLog.i("depart", "Départ par un bouton ($key)")
            go?.invoke()
        } else {
            RunLog.i("boutons", "Bouton $key : $a")
            ButtonMap.run(a)
        }
    }

    const val HOLD_MS = 3000L

    /** Délai après un arrêt pendant lequel le départ est ignoré. */
    const val QUIET_MS = 2_500L

    /** Suit l'appui long : fait avancer [hold] pour l'arrêt, puis lance l'action au bout
     *  de la durée. */
    private fun startHold(a: String, key: String) {
        // A new hold replaces any hold still running.
        job?.cancel()
        val total = ButtonMap.holdMs(a)
        job = PitBoxApp.scope.launch(kotlinx.coroutines.Dispatchers.Main) {
            val steps = 30
            repeat(steps) {
                // This is integer division. 3000 ms gives 30 steps of 100 ms, but 1000 ms gives 33
                // ms steps, so 990 ms in all.
                delay(total / steps)
                if (a == "stop") hold.floatValue = (it + 1) / steps.toFloat()
            }
            hold.floatValue = 0f
            // Set before the action, so the later release sees the hold as done and skips the
            // short action.
            longDone = true
            job = null
            if (a == "stop") {
                RunLog.i("depart", "Arrêt par un bouton maintenu 3 s ($key)")
                // The release of the held key must not restart, and the quiet period starts now.
                swallowUp = true
                stoppedAt = SystemClock.elapsedRealtime()
                VoiceNote.stop()
                stop?.invoke()
                // Stop fires once, and stays unset until it is assigned again.
                stop = null
            } else {
                RunLog.i("boutons", "Bouton $key maintenu : $a")
                ButtonMap.run(a)
            }
        }
    }

    private fun cancelHold() {
        job?.cancel(); job = null
        hold.floatValue = 0f
    }
}

/** Passe les touches reçues par la fenêtre Compose à [VolumeKeys.handle]. */
fun Modifier.volumeKeys(): Modifier = onPreviewKeyEvent { VolumeKeys.handle(it.nativeKeyEvent) }
