package ch.quavivia.nassync.tech

import org.json.JSONArray
import org.json.JSONObject

/**
 * Garde du format du magasin : un format unique déclaré dans
 * _System/format.json, avec la version minimale de l'appli qui peut
 * le lire et l'écrire.
 *
 * Données d'appoint : on consigne le numéro et le module de chaque
 * appareil, la liste ordonnée des noms dépréciés et la carte des
 * emplacements.
 */
data class FormatInfo(
    val app: String,
    val format: Int,
    val minAppVersion: Long,
    val dataFile: String,
    /** appareil → (versionCode de la dernière appli vue, module, epochMs). */
    val devices: Map<String, Device> = emptyMap(),
    val renamed: List<String> = emptyList(),
    /**
     * Carte déclarée des emplacements : clé → chemin d'appli relatif
     * ("Game Hub/MonJeu"). Son absence donne une carte vide.
     */
    val layout: Map<String, String> = emptyMap(),
) {
    data class Device(val appVersion: Long, val module: String, val seen: Long)

    /**
     * Indented with two spaces; key names must stay in step with parse.
     */
    fun toJson(): String = JSONObject()
        .put("app", app)
        .put("format", format)
        .put("minAppVersion", minAppVersion)
        .put("dataFile", dataFile)
        .put("devices", JSONObject().apply {
            /**
             * The version is stored under "app", the key parse reads back into appVersion.
             */
            for ((k, d) in devices) put(k, JSONObject()
                .put("app", d.appVersion)
                .put("module", d.module)
                .put("seen", d.seen))
        })
        .put("renamed", JSONArray(renamed))
        .put("layout", JSONObject().apply {
            for ((k, v) in layout) put(k, v)
        })
        .toString(2)

    /** La version actuelle peut-elle lire ET écrire magasin + schéma donnés ? */
    fun allows(appVersion: Long, moduleFormat: Int): Boolean =
        appVersion >= minAppVersion && moduleFormat >= format

    /** Tous les appareils de [others] à une version suffisante ? Un appareil inconnu compte pour 0. */
    fun allUpToDate(minVersion: Long, others: List<String>): Boolean =
        others.all { (devices[it]?.appVersion ?: 0L) >= minVersion }

    /** Carte devices mise à jour pour une appli à ce numéro-là. */
    fun with(device: String, appVersion: Long, module: String, now: Long): FormatInfo =
        copy(devices = devices + (device to Device(appVersion, module, now)))

    companion object {
        /** Tolérant : null si absent ou illisible — la garde se tait. */
        fun parse(text: String?): FormatInfo? {
            // A missing or blank file gives null without any JSON parsing.
            if (text.isNullOrBlank()) return null
            return runCatching {
                val o = JSONObject(text)
                val d = o.optJSONObject("devices")
                val devices = d?.keys()?.asSequence()?.associateWith {
                    // A device entry that is not an object throws, so one bad entry discards the
                    // whole file, not just that device.
                    val x = d.getJSONObject(it)
                    // Missing fields read as 0 or an empty string, so an entry without "app"
                    // counts as version 0 in allUpToDate.
                    Device(x.optLong("app"), x.optString("module"), x.optLong("seen"))
                }.orEmpty()
                val r = o.optJSONArray("renamed")
                val l = o.optJSONObject("layout")
                // This check runs after the optional parts are read; a missing "format" or "app"
                // throws, and runCatching turns that into null.
                require(o.has("format") && o.has("app"))
                FormatInfo(
                    app = o.optString("app"),
                    format = o.optInt("format", 1),
                    minAppVersion = o.optLong("minAppVersion", 0L),
                    dataFile = o.optString("dataFile"),
                    devices = devices,
                    renamed = r?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty(),
                    layout = l?.let { lo -> lo.keys().asSequence()
                        .associateWith { k -> lo.getString(k) } }.orEmpty(),
                )
            }.getOrNull()
        }
    }
}
