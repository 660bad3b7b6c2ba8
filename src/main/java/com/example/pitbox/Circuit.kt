/*
 * Immutable circuit record pairing an id and names with coordinates.
 */
package com.example.pitbox

/**
 * Data class equality and hashing compare all five fields, not only id.
 */
data class Circuit(val id: String, val country: String, val name: String, val lat: Double, val lon: Double)
