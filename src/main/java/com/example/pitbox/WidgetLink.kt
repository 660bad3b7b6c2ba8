package com.example.pitbox

import androidx.compose.runtime.mutableStateOf

/**
 * Clés d'extra et cibles des liens posés par le widget, et états partagés
 * qui les transmettent aux écrans.
 */
internal object WidgetLink {
    /**
     * Both the widget and the screens read extras under these key strings, so renaming one side
     * alone loses the link.
     */
    const val EXTRA = "widget_action"
    const val EXTRA_DAY = "widget_day"

    const val TEMP = "temp"
    const val CLAUDE = "claude"
    const val PADDOCK = "paddock"
    const val DAY = "day"

    // paire en attente, null quand il n'y a rien à traiter
    val pending = mutableStateOf<Pair<String, String>?>(null)

    val tempFor = mutableStateOf<String?>(null)

    val chatFor = mutableStateOf<String?>(null)
}
