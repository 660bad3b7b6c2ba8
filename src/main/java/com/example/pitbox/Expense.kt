/*
 * Holds one expense record as an immutable data class; every field has a default, so a record can
 * be built from any subset of values.
 */
package com.example.pitbox

/**
 * Leaving out id calls newId() at each construction, while copy() keeps the current id unless one
 * is passed.
 */
data class Expense(
    val id: String = newId(),
    val carId: String = "", val dayId: String = "",
    val date: String = "", val category: String = "other",
    val label: String = "", val amount: Double = 0.0,
    val currency: String = "CHF", val vendor: String = "", val note: String = "",
    val source: String = "manual",
    val photos: List<String> = emptyList(),
    val group: String = "",
    val updatedAt: Long = 0L,
    val odo: Int = 0, val liters: Double = 0.0,
)
