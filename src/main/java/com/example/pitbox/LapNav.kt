package com.example.pitbox

/** Rückrufe zum Blättern zur vorigen und zur nächsten Runde. */
class LapNav(val prev: () -> Unit, val next: () -> Unit)
