package ch.quavivia.nassync.tech

import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.net.NasClient

/**
 * Lecture et actualisation de format.json sur le NAS. Les écritures
 * passent par le CAS If-Match : si un autre appareil l'a réécrit entre-temps,
 * on relit et on recommence — jamais d'écrasement aveugle.
 */
object FormatStore {

    fun path(appRoot: List<String>): List<String> = appRoot + listOf("_System", "format.json")

    /** null = absent ou NAS injoignible. */
    fun read(nas: NasClient, appRoot: List<String>): FormatInfo? =
        runCatching { FormatInfo.parse(nas.getText(path(appRoot))) }.getOrNull()

    /** Crée format.json s'il manque. Rend true si ce fichier vient d'être écrit. */
    fun ensure(nas: NasClient, appRoot: List<String>, base: FormatInfo): Boolean {
        // Another device may still create the file after this check; the putIfMatch result decides
        // the return value.
        if (nas.getText(path(appRoot)) != null) return false
        nas.ensureDirs(appRoot + "_System")
        val created = nas.putIfMatch(path(appRoot), base.toJson(), null, false)
        if (created) NasLog.i("format", "format.json créé (format ${base.format}, version minimale ${base.minAppVersion})")
        return created
    }

    /**
     * Applique une modification (souvent juste mettre à jour sa propre entrée
     * de devices) en CAS. [change] reçoit l'état courant (null s'il manque)
     * — il ne doit surtout pas effacer ce qu'il ne connaît pas. Rend l'état
     * écrit, ou null après 3 collisions.
     */
    fun update(nas: NasClient, appRoot: List<String>, change: (FormatInfo?) -> FormatInfo): FormatInfo? {
        // change can run up to three times, once per attempt.
        repeat(3) {
            val current = nas.getTagged(path(appRoot))
            // A file that exists but fails to parse also reaches change as null.
            val next = change(current?.first?.let { FormatInfo.parse(it) })
            // The tag comes from this same read, so a write elsewhere in between makes this fail
            // and the loop reread.
            val written = nas.putIfMatch(path(appRoot), next.toJson(), current?.second, current != null)
            if (written) return next
        }
        NasLog.w("format", "format.json : écrit ailleurs 3 fois de suite, rien changé")
        return null
    }
}
