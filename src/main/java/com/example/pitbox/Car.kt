/*
 * Holds one car's editable details as an immutable record. Every field has a default, so a bare
 * Car() gets a fresh id from newId(). Ownership is one of three string constants that isOwn tests.
 */
package com.example.pitbox

// A car and its details.
data class Car(
        val id: String = newId(),
        val name: String = "",
        val model: String = "",
        val year: String = "",
        val notes: String = "",
        val updatedAt: Long = 0L,
        val ownership: String = OWN, // own | rented | lent
        val adviceProfile: String = "",
        val weightKg: String = "",
        val specs: Map<String, String> = emptyMap(),
        val gears: String = "",
        val rpmMax: String = "",
        val redline: String = "",
        val photo: String = "",
        val ctekCode: String = "",
        val ctekMac: String = "",
        val androidAuto: Boolean = false,
    val curve: String = ""
) {
    /**
     * True only for the exact string OWN; any other ownership value counts as not owned.
     */
    val isOwn get() = ownership == OWN

    companion object {
        const val OWN = "own"
        const val RENTED = "rented"
        const val LENT = "lent"
    }
}
