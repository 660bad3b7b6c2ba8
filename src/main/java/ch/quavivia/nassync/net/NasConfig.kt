/*
 * Holds connection settings: several URLs, a base, credentials, optional SHA-256 pins that are
 * empty by default, and a level that defaults to 2.
 */
package ch.quavivia.nassync.net

data class NasConfig(
    val urls: List<String>,
    val base: String,
    val user: String,
    val pass: String,
    val pinnedSha256: String = "",
    val pins: Map<String, String> = emptyMap(),
    val level: Int = 2,
)
