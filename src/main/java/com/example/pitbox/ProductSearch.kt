/*
 * Maps a device id to a product name and opens a web search for that name in the browser with an
 * ACTION_VIEW intent.
 */
package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder

/** Ouvre une recherche web du produit dans le navigateur. */
object ProductSearch {
    /** Nom du produit recherché, par id d'appareil. */
    private val NAMES = mapOf(
        "gopro" to "GoPro HERO13 Black",
        "racebox" to "RaceBox Mini S",
        "hr" to "Polar H10",
        "ruuvi" to "RuuviTag",
        "buttons" to "Satechi ST-BMB",
        "ctek" to "CTEK CTX Battery Monitor",
    )

    /**
     * Returns null for an id that is not in the map.
     */
    fun name(id: String): String? = NAMES[id]

    /**
     * The name is URL-encoded as UTF-8, so spaces become '+'. For example, "Polar H10" gives
     * q=Polar+H10.
     */
    fun url(name: String): String =
        "https://www.google.com/search?q=" +
        URLEncoder.encode(name, "UTF-8")

    fun open(ctx: Context, name: String) {
        runCatching {
            // NEW_TASK lets a non-activity context start the browser. runCatching silently drops
            // any failure, such as no app that can handle the link.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url(name)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
