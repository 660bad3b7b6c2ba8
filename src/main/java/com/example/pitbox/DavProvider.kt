package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.IOException
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Préréglages d'URL WebDAV (Koofr, kDrive ou autre). L'URL stockée reste libre. */
object DavProvider {
    const val KOOFR = "koofr"
    const val KDRIVE = "kdrive"
    const val OTHER = "other"

    const val KOOFR_URL = "https://app.koofr.net/dav/Koofr"

    /** kDrive : l'ID du serveur est dans l'URL WebDAV. */
    private val kdriveRx = Regex("^https://(\\d+)\\.connect\\.kdrive\\.infomaniak\\.com/?$", RegexOption.IGNORE_CASE)

    @Composable
    fun displayName(url: String): String = when (parse(url).first) {
        KOOFR -> "Koofr"
        KDRIVE -> "kDrive"
        else -> stringResource(R.string.dav_other)
    }

    /** Déduit (fournisseur, identifiant kDrive, url libre) depuis une URL enregistrée. */
    fun parse(url: String): Triple<String, String, String> {
        val u = url.trim().trimEnd(*charArrayOf())
        if (u.equals(KOOFR_URL, ignoreCase = true)) return Triple(KOOFR, "", "")
        kdriveRx.matchEntire(u)?.let { return Triple(KDRIVE, it.groupValues[1], "") }
        return if (u.isEmpty()) Triple(KOOFR, "", "") else Triple(OTHER, "", u)
    }

    /** URL effective pour un choix du sélecteur. */
    @Throws(IOException::class)
    fun url(provider: String, kdriveId: String, other: String): String = when (provider) {
        KOOFR -> KOOFR_URL
        KDRIVE -> kdriveId.filter { it.isDigit() }.let { if (it.isEmpty()) "" else "https://$it.connect.kdrive.infomaniak.com" }
        else -> {
            // sans schéma, https:// est ajouté ; une URL invalide donne ""
            val t = other.trim().trimEnd(*charArrayOf())
            when {
                t.isEmpty() -> t
                t.startsWith("http://", true) || t.startsWith("https://", true) -> t
                else -> "https://$t"
            }.let { if (it.toHttpUrlOrNull() != null) it else "" }
        }
    }
}
