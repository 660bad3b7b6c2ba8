/*
 * One checklist task; deleting sets deletedAt instead of removing it from the list.
 */
package com.example.pitbox

data class PrepTask(
    val id: String = newId(),
    val title: String = "",
    val daysBefore: Int = 0,
    val done: Boolean = false,
    val doneAt: Long? = null,
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
    // "" = none
    val kairosId: String = "",
    val high: Boolean = false,
)
