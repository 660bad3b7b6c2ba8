package com.example.pitbox

/**
 * A set of tyres belonging to one car (carId). The archived flag hides it without deleting it.
 */
data class TyreSet(
    val id: String = newId(),
    val carId: String,
    val name: String = "",
    val brand: String = "",
    val size: String = "",
    val notes: String = "",
    val archived: Boolean = false,
    val updatedAt: Long = 0L,
    /** Model of the tyre. */
    val model: String = "",
    /** How many tyres in the set (2, 4…). */
    val count: Int = 4,
    /** Estimated wear: 100 = new, 0 = to change. */
    val wear: Int = 100,
)
