/*
 * Outcomes of IconSwitcher.apply, with one subclass for each way a switch attempt can end.
 */
package ch.jalvodex.iconapp

/** Le résultat de [IconSwitcher.apply]. */
sealed class SwitchResult {
    /**
     * from is empty when no single alias was active before the switch.
     */
    data class Changed(val from: String, val to: String) : SwitchResult()
    data object Nothing : SwitchResult()
    data object Guarded : SwitchResult()
    data object NotNow : SwitchResult()
    data class Failed(val why: String) : SwitchResult()
}
