package com.example.pitbox

/** Capacités caméra : objectifs, qualités (paires de libellés), fréquences d'image et stabilisation. */
internal data class CamCaps(
    val lenses: List<String>,
    val qualities: List<Pair<String, String>>,
    val fps: List<Int>,
    val stab: Boolean = false,
)
