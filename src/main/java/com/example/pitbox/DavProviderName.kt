package com.example.pitbox

import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.providers.Provider
import ch.quavivia.nassync.providers.Providers

/** Nom affiché d'une destination WebDAV : Koofr, kDrive ou l'hôte de l'URL. */
object DavProviderName {
    fun of(url: String): String = when (Providers.parse(url).first) {
        Provider.KOOFR -> "Koofr"
        Provider.KDRIVE -> "kDrive"
        else -> NasClient.hostOf(url)
    }
}
