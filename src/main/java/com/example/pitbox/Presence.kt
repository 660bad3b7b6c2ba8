package com.example.pitbox

/**
 * Presence on the target of files sent before: a file whose send mark is current but that the
 * target no longer holds is sent again, within a per-pass byte budget.
 */
object Presence {

    /** A local file: [mark] is its current size:mtime, [saved] the mark of its last send. */
    data class Item(val name: String, val size: Long, val mark: String, val saved: String)

    /** Bytes one pass may resend; a wiped target is refilled over several passes. */
    class Budget(private var left: Long = 50_000_000L) {
        /** Takes [size] bytes from the budget; false when they don't fit. */
        fun take(size: Long): Boolean {
            if (size > left) return false
            left -= size
            return true
        }
    }

    /** Display name of a destination: "nas" is the primary one, anything else an online service id. */
    fun destName(dest: String): String = when {
        dest == "nas" && Prefs.nasKind == "nas" -> "NAS"
        dest == "nas" -> DavProviderName.of(Prefs.nasUrl1)
        else -> Prefs.cloudServices().firstOrNull { it.id == dest }?.let { DavProviderName.of(it.davUrl()) } ?: dest
    }
}
