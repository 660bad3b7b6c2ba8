/*
 * Immutable bundle of NAS connection settings, credentials and pinned hash.
 */
package com.example.pitbox

data class NasConfig(
    val urls: List<String>,
    val base: String,
    val user: String,
    val pass: String,
    val pinnedSha256: String,
)
