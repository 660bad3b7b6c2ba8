package ch.quavivia.nassync.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri

import ch.quavivia.nassync.NasLog

/**
 * Lien vers le guide du NAS en ligne : construit l'adresse d'une ancre du guide et
 * l'ouvre dans le navigateur.
 */
object NasHelp {
    const val GUIDE = "https://guide.example/nas.html"

    /** Ancres connues du guide. Une ancre vide ou hors de cette liste mène à la page entière. */
    val ANCHORS = setOf(
        "", "synology-1", "webdav", "webdav-https",
        "compte-dossier", "adresse-nas", "synology-2", "ouvrir-synchro", "adresse", "certificat", "crans",
        "synology-3", "vpn-serveur", "ddns", "port-box", "vpn-telephone", "vpn-appli", "autres", "sans-nas",
        "soucis", "pas-de-reponse", "pas-webdav", "http-refuse", "certificat-change", "sauvegarde-nas",
    )

    /**
     * url("webdav") gives GUIDE#webdav. url("inconnu") gives GUIDE. An empty anchor yields no
     * fragment, even though it is listed.
     */
    fun url(anchor: String) =
        if (anchor.isEmpty() || anchor !in ANCHORS) GUIDE else "$GUIDE#$anchor"

    /** true aussi faute de savoir (pas de ConnectivityManager ou erreur). */
    fun online(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return@runCatching true
        // With no active network, capabilities are null, which counts as offline.
        cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(true)

    /** false si l'ouverture échoue (aucun navigateur, par exemple). */
    fun open(ctx: Context, anchor: String): Boolean = runCatching {
        // NEW_TASK lets this start from a non-Activity context.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url(anchor)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // This is logged only once startActivity has returned without throwing. An empty anchor is
        // logged as "haut".
        NasLog.i("aide", "Guide du NAS ouvert (${anchor.ifEmpty { "haut" }})")
        true
    }.getOrDefault(false)
}
