/*
 * Turns an old flat key-to-value settings map into a new Settings value, plus a device name,
 * filtered passwords and a list of report lines for the user. run reads values through the lenient
 * s and b helpers, then takes one of two branches. One is an online-only setup that turns the
 * primary URL into an OnlineService; the other is a NAS setup that parses one or two NasAddress
 * values. An optional extra online service is appended next and the sync level is set. Only at the
 * end does every collected secret pass through secretOrDrop, which may add report lines and raise
 * the insecure flag.
 */
package ch.quavivia.nassync.settings

import ch.quavivia.nassync.address.AddrRole
import ch.quavivia.nassync.address.HttpRule
import ch.quavivia.nassync.address.NasAddress
import ch.quavivia.nassync.providers.Providers

/**
 * Reprend l'ancien réglage (table clé → valeur) dans le nouveau [Settings],
 * avec un compte-rendu de ce qui a été repris et de ce qui est à revoir.
 */
object PitBoxMigration {

    /**
     * A value that is missing or not a String, such as a number, falls back to the default;
     * strings are trimmed.
     */
    private fun s(old: Map<String, Any?>, k: String, d: String = ""): String =
        (old[k] as? String)?.trim() ?: d
    /**
     * Any non-Boolean value, including a missing key, yields the default.
     */
    private fun b(old: Map<String, Any?>, k: String, d: Boolean): Boolean =
        old[k] as? Boolean ?: d

    /** Dossier appli : les morceaux non vides joints par « / ». */
    private fun appFolder(base: String, alias: String): String =
        listOf(base.trim(*charArrayOf()), "", alias).filter { it.isNotEmpty() }.joinToString("/")

    /**
     * The report list and anyInsecure are shared with the local secretOrDrop, so calling it
     * changes both.
     */
    fun run(old: Map<String, Any?>): Migrated {
        val out = mutableListOf<String>()
        var anyInsecure = false
        // un secret vide reste vide ; un secret sans le préfixe attendu est abandonné et signalé
        fun secretOrDrop(value: String, what: String): String {
            if (value.isEmpty()) return ""
            if (value.startsWith("")) return value
            anyInsecure = true
            out += "$what enregistré sans chiffrement : à ressaisir"
            return ""
        }

        val mode = s(old, "", "")
        val url1 = s(old, ""); val url2 = s(old, "")
        val rem = s(old, "", "home").trim(*charArrayOf())
        val user = s(old, "")
        var cfg = Settings(
            notWhenLow = b(old, "sync_battery", true),
            chargingOnly = b(old, "sync_charging", false),
        )

        val services = mutableListOf<OnlineService>()
        val pass = mutableMapOf<String, String>()
        var nasPass = ""

        // Online-only branch: the NAS is switched off, and online is on only if a primary service
        // was created.
        if (mode == "") {
            if (url1.isNotEmpty()) {
                val (p, k, o) = Providers.parse(url1)
                services += OnlineService(id = "",
                    provider = p, kdrive = k, other = o, user = user,
                    folder = appFolder(rem, user), media = true,
                    legacyFp = s(old, ""))
                // This password is keyed like the service id, so it can be matched to its service
                // after filtering.
                pass[""] = s(old, "")
                out += "service en ligne principal repris (${p.key})"
            }
            cfg = cfg.copy(useNas = false, useOnline = services.isNotEmpty())
        } else if (url1.isNotEmpty()) {
            // An unreadable primary leaves useNas false and a1 as a default NasAddress, but the
            // rest of the NAS settings are still filled in.
            val pa = NasAddress.parse(url1)
            if (pa == null) {
                anyInsecure = true
                out += "adresse principale illisible : gardée dans l'ancien réglage"
            }
            val pb = if (url2.isNotEmpty()) NasAddress.parse(url2) else null
            if (url2.isNotEmpty() && pb == null) {
                anyInsecure = true
                out += "adresse secondaire illisible : gardée dans l'ancien réglage"
            }
            // le rôle de l'adresse secondaire est deviné depuis son hôte, à confirmer
            val ap = pa?.first
            // The role is guessed from the cleaned host, so a2RoleConfirmed is false whenever a
            // secondary exists; without one, a2 is a default address with the VPN role.
            val bp = pb?.first?.let { bb -> bb.copy(role = HttpRule.deduceRole(bb.cleanHost())) }
            cfg = cfg.copy(useNas = pa != null,
                a1 = ap ?: NasAddress(), a2On = bp != null, a2RoleConfirmed = bp == null,
                a2 = bp ?: NasAddress(role = AddrRole.VPN), folder = appFolder(rem, user),
                user = user)
            nasPass = s(old, "")
            out += "adresse principale : ${ap?.let { if (it.https) "HTTPS" else "HTTP" } ?: "?"}" +
                (bp?.let { ", adresse secondaire (rôle déduit : ${it.role.key}, à confirmer)" }.orEmpty())
            // The check runs on the addresses of the finished cfg, after a1 and a2 have been set.
            if (cfg.addresses.any { it.needsHttps }) {
                out += "une adresse en HTTP vers l'extérieur : refusée tant qu'elle n'est pas en HTTPS (signalée en orange)"
            }
            out += "${cfg.folder}/ (inchangé)"
        }
        // This is only possible in the same mode as the online-only branch.
        if (mode == "" && b(old, "cloud_on", false) && s(old, "cloud_url").isNotEmpty()) {
            // service en ligne en complément, avec son propre emplacement (cloud_base)
            val (p, k, o) = Providers.parse(s(old, "cloud_url"))
            val cu = s(old, "cloud_user")
            // The id is computed before appending, and the password key after, so both match: with
            // a primary service the id and key are "2", otherwise "1".
            services += OnlineService(id = "${services.size + 1}",
                provider = p, kdrive = k, other = o, user = cu,
                folder = appFolder(s(old, "cloud_base", ""), cu), media = true,
                legacyFp = s(old, "cloud_cert"))
            pass["${services.size}"] = s(old, "cloud_pass")
            cfg = cfg.copy(useOnline = true)
            out += "service en ligne en complément repris (${p.key})"
        }
        cfg = cfg.copy(services = services)
        // cran de synchro automatique : 1 si l'ancien réglage limitait au Wi-Fi, sinon 2
        val levelAuto = if (b(old, "sync_wifi", true)) 1 else 2
        cfg = cfg.copy(syncLevel = levelAuto)
        out += "synchro automatique : cran $levelAuto"

        // Secrets are filtered last, so their report lines come after all the others; the map
        // keeps the service ids as keys.
        val nasPassW = secretOrDrop(nasPass, "")
        val sPasses = pass.mapValues { (id, p) -> secretOrDrop(p, "mot de passe du service $id") }
        val devName = s(old, "device_name")
        out += if (devName.isNotEmpty()) "nom de l'appareil repris tel quel"
               else "nom de l'appareil vide : à choisir"
        // The device name is passed on unchanged, even when empty.
        return Migrated(cfg, devName, nasPassW, sPasses, out, anyInsecure)
    }
}
