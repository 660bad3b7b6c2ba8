/*
 * Normalises the base address, adds https when no scheme is given, and lets OkHttp append the
 * non-empty shared segments followed by ctek and esp.
 */
package com.example.pitbox

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Vrátí URL složky `<base>/<shared…>/ctek/esp`; při neplatné adrese prázdný řetězec. */
object CtekEsp {
    fun folderUrl(base: String, shared: List<String>): String {
        val b = base.trim().trimEnd('/')
        val u = (if (b.contains("://")) b else "https://$b").toHttpUrlOrNull() ?: return ""
        // addPathSegment encodes each item as a single segment, so a slash inside an item is
        // escaped instead of starting a new segment.
        return u.newBuilder().apply { (shared + listOf("ctek", "esp")).filter { it.isNotEmpty() }.forEach(::addPathSegment) }.build().toString()
    }
}
