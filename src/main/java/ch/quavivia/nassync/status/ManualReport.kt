package ch.quavivia.nassync.status

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import ch.quavivia.nassync.policy.Blocked
import ch.quavivia.nassync.policy.NetFacts

/**
 * Bridge for the home-screen "Check now" action: the outcome of a manual
 * check is handed to the screen here.
 */
object ManualReport {

    /** A manual check is running and waits for its result. */
    @Volatile var waiting = false

    /** Whether the confirmation dialog is shown, and what to run on "yes". */
    val asking = mutableStateOf(false)
    /**
     * Set before asking turns true, so the dialog never shows without a callback to run on "yes".
     */
    @Volatile var onForce: (() -> Unit)? = null

    fun ask(onYes: () -> Unit) {
        onForce = onYes
        asking.value = true
    }

    fun start() { waiting = true }

    fun finish(r: Result) {
        // Results arrive only after start(); the first one clears waiting, so later reports are
        // dropped until the next start().
        if (!waiting) return
        waiting = false
        result.value = r
    }

    /** A manual check that didn't run a sync at all. */
    fun note(n: Note) {
        if (!waiting) return
        waiting = false
        // A note-only result has no lines and never a VPN hint.
        result.value = Result(emptyList(), false, n)
    }

    data class Result(val lines: List<Line>, val vpnHint: Boolean, val note: Note? = null)
    enum class Note { NO_NETWORK, BUSY, LATER }
    data class Line(val name: String, val outcome: Outcome, val detail: String = "")
    enum class Outcome { OK, OUT_OF_REACH, ERROR }

    val result = mutableStateOf<Result?>(null)

    /** The detail is the stable lower-case key of the block reason. */
    fun blockedLine(name: String, b: Blocked) =
        Line(name, Outcome.OUT_OF_REACH, b.name.lowercase())

    /**
     * A VPN hint makes sense when the NAS was out of reach while connected
     * over neither Wi-Fi, Ethernet nor an active VPN.
     */
    fun vpnUseful(nas: Line?, net: NetFacts): Boolean {
        if (nas == null || nas.outcome != Outcome.OUT_OF_REACH) return false
        if (!net.connected) return false
        // Connected, but over none of Wi-Fi, Ethernet or VPN, for example mobile data only.
        val onWrongNetwork = net.wifi || net.ethernet || net.vpn
        return !onWrongNetwork
    }
}
