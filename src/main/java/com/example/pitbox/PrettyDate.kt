package com.example.pitbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Date ISO (« 2025-06-03 ») mise en forme dans la langue de l'appareil, par exemple
 * « 3 juin 2025 ». A text that is not an ISO date is returned unchanged, so a blank date stays
 * blank.
 */
fun prettyDate(iso: String, style: FormatStyle = FormatStyle.LONG): String =
    runCatching { LocalDate.parse(iso.trim()).format(DateTimeFormatter.ofLocalizedDate(style)) }
        .getOrDefault(iso)

// Same JVM signature as prettyDate(iso, style) above, hence its own JVM name.
@JvmName("prettyDateExt")
fun String.prettyDate(style: FormatStyle = FormatStyle.LONG): String = prettyDate(this, style)
