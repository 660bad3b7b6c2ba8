@file:JvmName("ClaudeTesterKt")

package com.example.pitbox

/** Réponse possible depuis ce téléphone (clé propre OU rôle testeur actif). */
val claudeUsable: Boolean get() = ClaudeTester.usable(Prefs.claudeKey, ClaudeTester.on)
