package com.example.pitbox

/** Taille (Ko) de la capture de l'entrée [n] ; null si l'entrée ou sa
 *  capture est absente. */
internal fun captureSizeLabel(n: Int): String? = DevMode.detail(n, "capture")?.capture?.let { "🖼 ${it.length / 1024} Ko" }
