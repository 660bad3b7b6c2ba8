package com.example.pitbox

/** One collapsible section. */
data class FoldSpec(
    /** Stable key, shared with [Folds]. */
    val key: String,
    /** The section's on‑screen heading. */
    val title: String,
    /** Summary shown on its collapsed header. */
    val summary: String = "",
    /** Open by default when there is no saved state. */
    val defOpen: Boolean = false,
    /** Dimension‑hide key; null = always present. */
    val hide: String? = null,
)
