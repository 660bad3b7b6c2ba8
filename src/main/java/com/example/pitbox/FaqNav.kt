package com.example.pitbox

import androidx.compose.runtime.mutableStateOf

/** Texte de recherche de la FAQ, en état partagé. */
object FaqNav { val query = mutableStateOf("") }
