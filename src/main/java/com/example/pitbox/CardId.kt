package com.example.pitbox

/** Card id + the column it wants when the Wide layout has two. */
data class CardId(val key: String, val col: Int)
