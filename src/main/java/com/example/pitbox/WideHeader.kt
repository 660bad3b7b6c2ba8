package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Registre de headers : chaque propriétaire pose son titre, son action retour
 * et son bouton d'action ; top() renvoie la dernière entrée posée.
 */
object WideHeader {
    class Entry(
        val owner: Any,
        val title: String,
        val onBack: (() -> Unit)?,
        val action: (@Composable () -> Unit)?,
        val onTitle: (() -> Unit)? = null,
    )

    val stack = mutableStateListOf<Entry>()

    /**
     * An existing entry keeps its place and is replaced only if a field differs, so a repeated
     * identical call writes no state.
     */
    fun set(who: Any, t: String, back: (() -> Unit)?, act: (@Composable () -> Unit)?, onTitle: (() -> Unit)? = null) {
        val e = Entry(who, t, back, act, onTitle)
        /**
         * Owners match by identity, so each owner object holds at most one entry.
         */
        val i = stack.indexOfFirst { it.owner === who }
        if (i < 0) stack.add(e)
        else if (stack[i].title != t || stack[i].onBack !== back || stack[i].action !== act || stack[i].onTitle !== onTitle) stack[i] = e
    }

    fun clear(who: Any) { stack.removeAll { it.owner === who } }

    /**
     * Null when no owner has set a header.
     */
    fun top(): Entry? = stack.lastOrNull()
}
