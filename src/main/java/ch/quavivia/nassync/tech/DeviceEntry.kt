package ch.quavivia.nassync.tech

import org.json.JSONException
import org.json.JSONObject

/**
 * Ein Eintrag im Geräteregister: ein Datensatz je Gerät und Konto.
 *
 * [install], [leaseUntil] und [leaseAt] werden nur geschrieben, wenn [install]
 * gesetzt ist.
 *
 * [legacy] ist nur ein Kennzeichen beim Einlesen und wird von [toJson] nicht
 * geschrieben. [retired] wird ebenfalls nicht geschrieben.
 */
data class DeviceEntry(
    val name: String,
    val user: String = "",
    val appVersion: Long = 0,
    val module: String = "",
    val lastSync: Long = 0,
    /** Höchstes unterstütztes Format; 0 = unbekannt. */
    val formatMax: Int = 0,
    /** Durch dieses Konto lokal finalisiert. */
    val retired: Boolean = false,
    /** Alteintrag beim Parsen. Nie persistiert. */
    val legacy: Boolean = false,
    /** Installations-Identität; "" = keine vergeben. */
    val install: String = "",
    /** Ablauf des Leases. */
    val leaseUntil: Long = 0,
    /** Zeitpunkt des letzten Annehmens des Eintrags. */
    val leaseAt: Long = 0
) {
    /** Eindeutiger Schlüssel aus Konto und Gerätename. */
    val key: String get() = DeviceRegistry.key(user, name)

    /** Letztes Lebenszeichen: [leaseAt], falls gesetzt, sonst [lastSync]. */
    val lastActive: Long get() = if (leaseAt > 0L) leaseAt else lastSync

    /** JSON für das NAS. */
    @Throws(JSONException::class)
    fun toJson(): String = JSONObject()
        .put("device", name)
        .put("user", user)
        .put("appVersion", appVersion)
        .put("module", module)
        .put("formatMax", formatMax)
        .put("lastSync", lastSync)
        .apply {
            // install/lease nur, wenn eine Installations-Identität vorhanden ist.
            if (install.isNotEmpty()) {
                // Without install the lease fields are lost on a round trip. With install "",
                // leaseAt 500 and lastSync 300, the parsed copy has leaseAt 0, so lastActive drops
                // from 500 to 300.
                put("install", install)
                put("leaseUntil", leaseUntil)
                put("leaseAt", leaseAt)
                // leaseAt zusätzlich unter "serverAt".
                put("serverAt", leaseAt)
            }
        }
        .toString(1)

    companion object {
        /** Parst einen JSON-Text. Liefert `null` bei leerem/ungültigem JSON. */
        fun parse(text: String?): DeviceEntry? {
            // Whitespace-only text returns null here before JSONObject is built.
            if (text.isNullOrBlank()) return null
            return try {
                val o = JSONObject(text)
                // retired and legacy are never read, so parsed entries always have both false;
                // "serverAt" is ignored as well.
                DeviceEntry(
                    // "device" bevorzugt, sonst "name".
                    name = o.optString("device").ifEmpty { o.getString("name") },
                    user = o.optString("user"),
                    appVersion = o.optLong("appVersion"),
                    module = o.optString("module"),
                    lastSync = o.optLong("lastSync"),
                    formatMax = o.optInt("formatMax"),
                    install = o.optString("install"),
                    leaseUntil = o.optLong("leaseUntil"),
                    leaseAt = o.optLong("leaseAt")
                )
            } catch (e: Throwable) {
                // Any failure yields null, including JSONException from getString when both
                // "device" and "name" are missing, so nameless entries are dropped rather than
                // defaulted.
                null
            }
        }
    }
}
