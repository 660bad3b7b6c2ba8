package ch.quavivia.nassync.work

import ch.quavivia.nassync.policy.Blocked
import ch.quavivia.nassync.policy.PowerStop

/** Le verdict complet du cerveau pour une passe. Pure Kotlin, sans Android. */
sealed class GateResult {
    /**
     * Network allows the pass and, for automatic triggers, power does too.
     */
    data object Go : GateResult()
    /** Pas maintenant : réseau bloqué ou passe déjà en cours. */
    data class Skip(val why: Blocked?, val busy: String? = null) : GateResult()
    /** Le verdict réseau est bon, mais l'énergie retient (arme déjà le rappel). */
    data class Later(val stop: PowerStop, val delayMin: Int) : GateResult()
}
