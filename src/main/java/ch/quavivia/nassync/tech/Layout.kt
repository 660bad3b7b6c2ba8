package ch.quavivia.nassync.tech

import ch.quavivia.nassync.net.DavEntry
import ch.quavivia.nassync.net.NasClient

/**
 * Placement du dossier utilisateur sur le NAS.
 *
 * On rejoint le dossier utilisateur s'il est déjà présent (nom comparé sans casse), sinon
 * on propose de le créer. Si le niveau parent contient des dossiers techniques ou des
 * dossiers d'appareil, une confirmation est demandée.
 */
object Layout {

    /** Noms (en minuscules) des dossiers techniques. */
    val TECH = setOf(
        "_system", "_shared", "_backups", "_logs",
        "_trash", "_rules", "_thumbnails", "_reduced", "_wiped",
        "sauvegardes", "backups", "_sauvegardes", "_journaux"
    )
    // Les dossiers d'appareil ne sont PAS listés en dur : on les découvre via des fichiers
    // marqueurs dans leurs entrées (cf. check).

    /** Raisons de demander une confirmation. */
    enum class Doubt { TECH_AT_BASE, DEVICES_AT_BASE }

    sealed class Decision {
        /** Le dossier choisi est DÉTERMINÉ. [joined] = il existait déjà (l'utilisateur s'y
            rattache) ; sinon il sera créé. */
        data class Use(val folder: List<String>, val joined: Boolean) : Decision()
        /** Doute : confirmation requise. */
        data class Ask(val proposal: List<String>, val doubts: List<Doubt>, val found: List<String>) : Decision()
    }

    /** [base] = entrées du niveau parent du dossier utilisateur. */
    fun decide(
        folder: List<String>, user: String, userLevel: Boolean,
        base: List<DavEntry>, deviceLike: Set<String>
    ): Decision {
        // Without a user level, joined only means the parent level has entries.
        if (!userLevel || user.isBlank()) return Decision.Use(folder, base.isNotEmpty())
        val endsUser = folder.lastOrNull()?.equals(user, true) == true
        val parent = if (endsUser) folder.dropLast(1) else folder
        // Le dossier utilisateur existe déjà (nom sans casse) ? → on s'y rattache.
        val match = base.firstOrNull { it.isFolder && it.name.equals(if (endsUser) folder.lastOrNull() else user, true) }
        // Keeps the spelling found on the NAS, so user "anna" with an existing "Anna" targets
        // ".../Anna".
        val leaf = match?.name ?: if (endsUser) folder.last() else user
        val target = parent + leaf
        // Files count as well as folders here, compared in lowercase.
        val tech = base.filter { it.name.lowercase() in TECH }.map { it.name }
        // Device names are matched case-sensitively, and the matched user folder is never reported
        // as a device.
        val devices = base.filter { it.isFolder && it.name in deviceLike && it.name != match?.name }.map { it.name }
        val doubts = buildList {
            if (tech.isNotEmpty()) add(Doubt.TECH_AT_BASE)
            if (devices.isNotEmpty()) add(Doubt.DEVICES_AT_BASE)
        }
        return when {
            // An existing user folder always wins: joining it never asks for confirmation, even
            // with technical or device folders beside it.
            match != null -> Decision.Use(target, joined = true)   // dossier présent → on le choisit
            doubts.isEmpty() -> Decision.Use(target, joined = false) // vérifié vierge → créé
            else -> Decision.Ask(target, doubts, (tech + devices).sorted())
        }
    }

    /**
     * ["a","b"] gives "/a/b/"; an empty list gives "//".
     */
    fun path(segs: List<String>) = "/" + segs.joinToString("/") + "/"

    /** Vérifie le niveau vide ET détecte les appareils (sous-dossiers marqués). */
    fun check(nas: NasClient, folder: String, user: String, userLevel: Boolean, markers: List<String>): Decision =
        check({ nas.entries(it) }, folder, user, userLevel, markers)

    /** Variante paramétrée par le LISTEUR (testable sans réseau). [markers] = noms de
        fichiers marqueurs : un sous-dossier (hors « _… ») qui en contient un est un appareil. */
    fun check(
        list: (List<String>) -> List<DavEntry>, folder: String, user: String,
        userLevel: Boolean, markers: List<String>
    ): Decision {
        val segs = NasClient.segments(folder)
        if (!userLevel || user.isBlank()) return Decision.Use(segs, false)
        val endsUser = segs.lastOrNull()?.equals(user, true) == true
        val parent = if (endsUser) segs.dropLast(1) else segs
        // Only subfolder listings are guarded; a failure listing the parent propagates.
        val base = list(parent)
            .filter { it.name.isNotEmpty() }
        // With no markers, subfolders are not listed at all.
        val deviceLike: Set<String> = if (markers.isEmpty()) emptySet() else base
            .filter { it.isFolder && !it.name.startsWith("_") }
            .filter { d ->
                // Un sous-dossier illisible n'est pas un appareil.
                runCatching {
                    // Marker names are compared case-insensitively; each candidate folder costs
                    // one extra listing.
                    list(parent + d.name).any { e -> markers.any { m -> m.equals(e.name, true) } }
                }.getOrDefault(false)
            }
            .map { it.name }.toSet()
        // userLevel is already known true after the early return.
        return decide(segs, user, true, base, deviceLike)
    }
}
