package com.example.pitbox

/**
 * Where the fixed servers the code names (the site, weather, map tiles, the GoPro's own Wi-Fi address, the
 * detection model) are reached. By default each keeps its own address. The setting `pitbox.server` (a JVM system
 * property, e.g. http://127.0.0.1:8765), read here only, points all of them at that one address instead, for runs
 * and tests on this machine: the original host becomes the first path segment, so
 * https://api.open-meteo.com/v1/forecast is asked as http://127.0.0.1:8765/api.open-meteo.com/v1/forecast.
 */
object ServerAddress {
    @Volatile var base: String? = System.getProperty("pitbox.server")?.trimEnd('/')?.ifBlank { null }

    fun of(url: String): String {
        val b = base ?: return url
        return "$b/" + url.substringAfter("://")
    }
}
