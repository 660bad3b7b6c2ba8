package ch.quavivia.nassync.net

/**
 * Pure rules for pinning the NAS *public key* per configured address.
 *
 * Storage is a map key (normalized from the configured URL) → SPKI hash,
 * compared in uppercase. Functions are stateless, so they work on the maps
 * the caller passes in.
 */
object PinRules {
    /** Map-key normalization for a configured NAS URL. */
    fun key(url: String?): String = (url ?: "").trim().trimEnd('/').lowercase()

    /**
     * Both sides are normalized, so a stored key not yet in normalized form still matches. A URL
     * with no pin yields an empty string.
     */
    fun pinOf(url: String?, pins: Map<String, String>): String =
        pins.entries.firstOrNull { key(it.key) == key(url) }?.value?.uppercase() ?: ""

    /** How a presented leaf relates to the stored pins. */
    enum class Why { ADDRESS_PIN, SAME_KEY_OTHER_ADDRESS, LEGACY, NONE }

    /**
     * Judge one presented leaf: same key pinned for the URL, same key pinned
     * for a *different* address, a legacy whole-certificate fingerprint match,
     * or none.
     */
    fun judge(url: String?, spki: String, whole: String,
              pins: Map<String, String>, legacy: String): Why = when {
        // The empty check keeps a blank spki from matching an address that has no pin.
        pinOf(url, pins).isNotEmpty() && pinOf(url, pins) == spki.uppercase() -> Why.ADDRESS_PIN
        pins.values.any { it.uppercase() == spki.uppercase() } -> Why.SAME_KEY_OTHER_ADDRESS
        legacy.isNotEmpty() && legacy.uppercase() == whole.uppercase() -> Why.LEGACY
        else -> Why.NONE
    }

    /** True when something was already trusted for this URL: its own pin, or a
     *  legacy fingerprint while no pins exist yet. */
    fun changed(url: String?, pins: Map<String, String>, legacy: String): Boolean =
        pinOf(url, pins).isNotEmpty() || (pins.isEmpty() && legacy.isNotEmpty())

    /**
     * Merge verified (address → key) pairs into the stored map.
     * Legacy is dropped only once EVERY current address is pinned by key.
     *
     * Returns null when the merge changes nothing and no stored key needs
     * normalizing.
     */
    fun merge(pins: Map<String, String>, seen: Map<String, String>, legacy: String,
              addresses: List<String>): Pair<Map<String, String>, String>? {
        var nextLegacy = legacy
        val next = LinkedHashMap<String, String>()
        for ((k, v) in pins) next[key(k)] = v.uppercase()
        // Fresh pins from seen overwrite stored ones that share a normalized key.
        for ((k, v) in seen) next[key(k)] = v.uppercase()
        val keys = addresses.map { key(it) }.filter { it.isNotEmpty() }
        // With no non-blank addresses, all() on an empty list is true, so legacy is dropped.
        if (keys.all { next.containsKey(it) }) nextLegacy = ""
        // Report a change for new pins, a dropped legacy, or stored keys that
        // are not in normalized form yet.
        val before = LinkedHashMap<String, String>().also { m ->
            pins.forEach { (k, v) -> m[key(k)] = v.uppercase() }
        }
        // The last test catches stored keys such as "NAS/" that still differ from key(k).
        if (next == before && nextLegacy == legacy && pins.keys.all { it == key(it) }) return null
        return next to nextLegacy
    }
}
