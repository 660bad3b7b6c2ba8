package ch.quavivia.nassync.tech

import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasException
import ch.quavivia.nassync.net.NasResult

/**
 * Le moteur du renommage technique.
 *
 *  - une destination déjà existante n'est jamais écrasée ;
 *  - un simple changement de casse passe par un .tmp intermédiaire ;
 *  - en mode copie, les originaux sont gardés.
 */
object TechRename {

    /**
     * Le Push n'est proposé que si la liste a été reçue et n'est pas vide,
     * le format est connu et les appareils sont prêts.
     */
    fun canRename(
        plan: RenamePlan?,
        format: FormatInfo?,
        devices: List<DeviceEntry>,
        now: Long,
    ): Boolean {
        if (plan == null || !plan.listReceived || plan.renames.isEmpty()) return false
        if (format == null) return false
        if (devices.isEmpty()) return false
        return DeviceRegistry.ready(devices, now, maxOf(1, format.format))
    }

    /** Un déplacement passe par .tmp si seule la casse change. */
    fun viaTemp(from: String, to: String): String? =
        if (from != to && from.equals(to, ignoreCase = true)) "$from.tmp" else null

    /**
     * Auto-test : vérifie que le NAS fait vraiment un move, y compris
     * via une casse modifiée, puis qu'on peut écrire dans le dossier
     * des appareils.
     */
    fun selfTest(nas: NasClient, appRoot: List<String>): Boolean = try {
        val a = appRoot + listOf("_System", "_rename_test")
        val b = appRoot + listOf("_System", "_Rename_Test.tmp")
        val c = appRoot + listOf("_System", "_Rename_Test")
        runCatching { nas.delete(a); nas.delete(b); nas.delete(c) }
        nas.ensureDirs(a)
        val moved = nas.move(a, b)
        val byCase = moved in 200..299
        val moved2 = if (byCase) nas.move(b, c) else -1
        val ok = moved2 in 200..299 && nas.exists(c) && !nas.exists(a)
        runCatching { nas.delete(c) }
        runCatching { nas.delete(a) }
        // le test d'écriture, pour finir
        val probe = DeviceRegistry.dir(appRoot) + "_write_test.json"
        nas.ensureDirs(DeviceRegistry.dir(appRoot))
        val wrote = runCatching { nas.put(probe, "{}"); nas.exists(probe) }.getOrDefault(false)
        runCatching { nas.delete(probe) }
        ok && wrote
    } catch (_: Throwable) {
        false
    }

    /**
     * Toutes les opérations prévues, résolues sur le NAS juste avant
     * le push. Un préfixe `*` vise chaque dossier non technique de l'app.
     */
    fun steps(nas: NasClient, appRoot: List<String>, plan: RenamePlan): List<RenameStep> {
        val out = mutableListOf<RenameStep>()
        for (r in plan.renames) {
            val from = r.from.split('/')
            val to = r.to.split('/')
            val prefixes: List<List<String>> = if (from.first() == "*") {
                runCatching { nas.entries(appRoot) }
                    .getOrDefault(emptyList())
                    .filter { it.isFolder && !it.name.startsWith("_") }
                    .map { listOf(it.name) }
            } else {
                listOf(emptyList())
            }
            out += prefixes
                .map { stem ->
                    RenameStep(
                        from = appRoot + stem + from.filter { it != "*" },
                        to = appRoot + stem + to.filter { it != "*" },
                        mode = r.mode,
                        fileName = r.fileName,
                    )
                }
                // un dossier source absent est simplement ignoré
                .filter { runCatching { nas.exists(it.from) }.getOrDefault(false) }
        }
        return out
    }

    /**
     * Exécute les déplacements. Une ligne par opération ; s'arrête si le
     * NAS devient injoignable.
     */
    fun run(nas: NasClient, steps: List<RenameStep>): List<String> {
        val report = mutableListOf<String>()
        for (s in steps) {
            val label = s.from.takeLast(2).joinToString("/") + "" + s.to.last()
            val line = try {
                when (s.mode) {
                    RenameMode.MOVE -> {
                        val tmp = viaTemp(s.from.last(), s.to.last())
                        if (tmp == null && nas.exists(s.to)) {
                            "$label : la destination existe déjà, rien n'est déplacé"
                        } else {
                            val code = if (tmp == null) nas.move(s.from, s.to, false)
                            else nas.move(s.from, s.from.dropLast(1) + tmp, false)
                                .let { c -> if (c in 200..299) nas.move(s.from.dropLast(1) + tmp, s.to, false) else c }
                            if (code in 200..299) "$label : déplacé" else "$label$code)"
                        }
                    }
                    RenameMode.COPY_KEEP -> {
                        // on COPIE, on ne touche pas aux originaux
                        nas.ensureDirs(s.to)
                        val names = nas.entries(s.from).filter { !it.isFolder }
                        var n = 0
                        for (e in names) {
                            val newName = s.fileName?.invoke(e.name) ?: e.name
                            if (!nas.exists(s.to + newName)) {
                                val c = nas.copy(s.from + e.name, s.to + newName)
                                if (c in 200..299) n++
                            }
                        }
                        "$label : $n fichier(s) recopié(s), originaux gardés"
                    }
                }
            } catch (e: NasException) {
                report += "$label : ${e.result.key}"
                if (e.result is NasResult.Unreachable) break
                continue
            }
            report += line
        }
        NasLog.i("rename", report.joinToString(" ; "))
        return report
    }
}
