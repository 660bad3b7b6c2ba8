package com.example.pitbox

/** Stato persistente dell'intro del controllo Play. */
object PlayIntro {
    /**
     * isDone, markDone and reset all share this key. Changing it shows the intro again.
     */
    const val KEY = "play_intro_done"

    /** Pure: mostra l'intro solo se non ancora completata, c'è un percorso da
     *  seguire e non si è in modalità barra. */
    fun shows(done: Boolean, hasTrace: Boolean, barMode: Boolean): Boolean =
        !done && hasTrace && !barMode

    /** Passo successivo dell'intro; dopo il passo 2 torna a 0. */
    fun after(step: Int): Int = if (step >= 2) 0 else step + 1

    /** True se l'intro era già stata completata. */
    fun isDone(): Boolean = try {
        // A missing key reads as false, so the intro shows on first run.
        Prefs.sp.getBoolean(KEY, false)
    } catch (e: Throwable) {
        true   // se le prefs non si leggono, non rimostrare l'intro
    }

    /** Marca l'intro come completata. */
    fun markDone() {
        try {
            // Write failures are ignored, so the intro can show again on a later launch.
            Prefs.sp.edit().putBoolean(KEY, true).apply()
        } catch (_: Throwable) { }
    }

    /** Riattiva l'intro. */
    fun reset() {
        try {
            Prefs.sp.edit().putBoolean(KEY, false).apply()
        } catch (_: Throwable) { }
    }
}
