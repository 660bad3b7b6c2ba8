package com.example.pitbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** One fold registry shared by every tab. */
object Folds {
    /** Fold‑key prefix for set folds (`set_<id>`). */
    const val SET = "set_"

    // Effective open state per fold key.
    private val state = mutableStateMapOf<String, Boolean>()
    // Locked folds (persisted in Prefs); locking a fold opens it.
    private val locks = mutableStateMapOf<String, Boolean>()
    /** Row flags by key. */
    val rows = mutableStateMapOf<String, Boolean>()
    /** Folds currently rendered, by key. */
    val shown = mutableStateMapOf<String, String>()
    /** First key asked for by focus(); read by the renderer. */
    val goTo = mutableStateOf<String?>(null)
    /** Keys of the folds opened so far; a fold drops its key when it leaves the screen. */
    val everOpen = mutableSetOf<String>()

    /**
     * The in-memory value wins over Prefs; if Prefs cannot be read, the fold counts as unlocked.
     */
    fun locked(key: String): Boolean = locks[key] ?: try {
        Prefs.sp.getBoolean("fold_lock_$key", false)
    } catch (e: Throwable) {
        false
    }

    fun setLock(key: String, v: Boolean) {
        locks[key] = v
        try {
            Prefs.sp.edit().putBoolean("fold_lock_$key", v).apply()
        } catch (e: Throwable) {
            // Persisting is best effort; the in‑memory lock still applies.
        }
        // Locking forces the fold open, but unlocking leaves its current open state unchanged.
        if (v) state[key] = true
    }

    /** Unset → [def], but a *locked* fold is pinned open (Prefs lock wins). */
    fun open(key: String, def: Boolean): Boolean = state[key] ?: (locked(key) || def)

    /** A set is exclusive — only one set fold is ever open. */
    fun set(key: String, v: Boolean) {
        // Only rendered set folds are closed; a set fold that is not rendered keeps its stored
        // state.
        if (v && key.startsWith(SET)) shown.keys.filter { it.startsWith(SET) && it != key }.forEach { state[it] = false }
        state[key] = v
        if (v) everOpen += key
    }

    /** Drop a fold's explicit state so it falls back to its default. */
    fun forget(key: String) {
        state.remove(key)
    }

    /**
     * Returns true when nothing is rendered, since all() holds on an empty set.
     */
    fun allOpen(): Boolean = shown.keys.all { open(it, false) }
    fun setAll(open: Boolean) = shown.keys.toList().forEach { set(it, open) }

    /** Expand only the keys in [keys] (collapse every other section) and ask the renderer to
     *  bring them into view. */
    fun focus(keys: Collection<String>) {
        // Keys that are not rendered are not opened here; an empty collection closes every
        // rendered fold.
        shown.keys.toList().forEach { set(it, it in keys) }
        // An empty collection clears goTo to null.
        goTo.value = keys.firstOrNull()
    }
}
