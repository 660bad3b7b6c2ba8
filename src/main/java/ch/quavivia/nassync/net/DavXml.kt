/*
 * Parses a WebDAV multistatus XML reply with regexes into DavEntry items, accepting any namespace
 * prefix on tags. It also picks one folder variant among several by their sync modification times.
 */
package ch.quavivia.nassync.net

import java.net.URLDecoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object DavXml {

    /**
     * Prefers the variants with the largest non-null time, or all variants if none has a time. It
     * keeps requested if it is among them, otherwise returns the alphabetically first. Example:
     * {A=5, a=9, b=9} with requested A gives pool {a, b}, so the result is a. An empty map makes
     * first() throw.
     */
    fun pickVariant(requested: String, syncModified: Map<String, Long?>): String {
        val marked = syncModified.filterValues { it != null }.mapValues { it.value!! }
        val pool =
            if (marked.isEmpty()) syncModified.keys
            else marked.filterValues { it == marked.values.max() }.keys
        return if (requested in pool) requested else pool.sorted().first()
    }

    /**
     * The lazy .*? together with DOT_MATCHES_ALL matches each response block on its own, even when
     * a block spans several lines.
     */
    val RESPONSE = Regex("<(?:\\w+:)?response\\b[^>]*>(.*?)</(?:\\w+:)?response>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    val HREF = Regex("<(?:\\w+:)?href>(.*?)</(?:\\w+:)?href>", RegexOption.IGNORE_CASE)
    val COLLECTION = Regex("<(?:\\w+:)?collection\\s*/?>", RegexOption.IGNORE_CASE)
    val LAST_MODIFIED = Regex("<(?:\\w+:)?getlastmodified>(.*?)</(?:\\w+:)?getlastmodified>", RegexOption.IGNORE_CASE)

    /**
     * Only a plain run of digits counts, so any other content leaves size at -1.
     */
    val LENGTH = Regex("<(?:\\w+:)?getcontentlength>\\s*(\\d+)\\s*</(?:\\w+:)?getcontentlength>", RegexOption.IGNORE_CASE)
    // The first response describes the requested folder itself and is skipped.
    fun parseEntries(xml: String): List<DavEntry> =
        RESPONSE.findAll(xml).mapNotNull { m ->
            val block = m.groupValues[1]
            // Blocks without an href are dropped here, so drop(1) below skips the first block that
            // does have one.
            val href = HREF.find(block)?.groupValues?.get(1)?.trim() ?: return@mapNotNull null
            // Takes the last path segment and URL-decodes it. A decode failure yields an empty
            // name, which the isBlank filter removes.
            val name = runCatching {
                URLDecoder.decode(href.trimEnd(*charArrayOf()).substringAfterLast('/').replace("+", ""), "UTF-8")
            }.getOrDefault("")
            DavEntry(
                name = name,
                isFolder = COLLECTION.containsMatchIn(block),
                lastModified = LAST_MODIFIED.find(block)?.groupValues?.get(1)?.let { parseHttpDate(it) } ?: 0L,
                size = LENGTH.find(block)?.groupValues?.get(1)?.toLongOrNull() ?: -1L,
            )
        }.toList().drop(1).filterNot { it.name.isBlank() }

    /**
     * Reads the RFC 1123 form of getlastmodified. Text that does not parse gives 0, the same value
     * as a missing date.
     */
    fun parseHttpDate(value: String): Long = runCatching {
        ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
            .toInstant().toEpochMilli()
    }.getOrDefault(0L)
}
