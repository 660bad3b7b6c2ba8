package com.example.pitbox

/** Exécute [block] dans la coroutine appelante et renvoie son résultat. */
suspend fun callBlock(block: () -> Int): Int = block()
