package com.example.pitbox

// Exécute le bloc et renvoie son résultat.
private suspend fun alertDialogMapOk(block: () -> Boolean): Boolean = block()
