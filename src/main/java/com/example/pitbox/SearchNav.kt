package com.example.pitbox

import androidx.compose.runtime.mutableStateOf

/** Résultat de recherche à ouvrir ; MainActivity l'ouvre puis le remet à null. */
object SearchNav {
    val go = mutableStateOf<Search.Hit?>(null)
}
