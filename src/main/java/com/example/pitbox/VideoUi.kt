package com.example.pitbox

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Tout l'état de l'écran « Vidéo » (découpage, intro, vertical, ralenti, calque, rendu, résultat).
 */
class VideoUi {
    /** The video that the card's parts show, and its start; the first part shown reads the session's. */
    val uri = mutableStateOf<Uri?>(null)
    val recorded = mutableStateOf<Long?>(null)
    /**
     * The numeric inputs are held as text; the shift starts at "0".
     */
    val shift = mutableStateOf("0")
    val cutMode = mutableStateOf("all")
    val pickedLaps = mutableStateOf<Set<Int>>(emptySet())
    /**
     * These start values are read from preferences once, when the instance is built. Later
     * preference changes do not reach it.
     */
    val resMode = mutableStateOf(ExportRes.mode)
    val introOn = mutableStateOf(Prefs.sp.getBoolean("intro_on", false))
    val introItems = mutableStateOf(Montage.introFromJson(Prefs.str("intro_layout", "")))
    /** Valeurs de l'intro ; null tant qu'elles ne sont pas fixées. */
    val introTexts = mutableStateOf<Map<String, String>?>(null)
    val vertical = mutableStateOf(false)
    // Slow motion as last chosen (see the card's slow-motion section).
    val slowOn = mutableStateOf(Prefs.slowOn)
    val slowStart = mutableStateOf(Prefs.slowStart.toString())
    val slowLen = mutableStateOf(Prefs.slowLen.toString())
    val slowSpeed = mutableStateOf(Prefs.slowSpeed)
    val hud = mutableStateOf(HudLayout.current())    // calque
    val progress = mutableStateOf<Float?>(null)
    val cancelAsk = mutableStateOf(false)
    val result = mutableStateOf("")
    val made = mutableStateOf<Uri?>(null)
}
