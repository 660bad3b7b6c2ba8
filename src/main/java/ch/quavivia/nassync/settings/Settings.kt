package ch.quavivia.nassync.settings

import ch.quavivia.nassync.address.AddrRole
import ch.quavivia.nassync.address.NasAddress
import ch.quavivia.nassync.policy.SyncLevel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The module's settings: NAS (addresses, folder, account, certificates), online
 * services, automatic sync rules and backups. Secrets are not here: they stay
 * with the Keystore ([NasStore]).
 */
data class Settings(
    val useNas: Boolean = true,
    val a1: NasAddress = NasAddress(),
    val a2: NasAddress = NasAddress(role = AddrRole.VPN),
    val a2On: Boolean = false,
    val a2RoleConfirmed: Boolean = true,
    val folder: String = "",
    val user: String = "",
    /** Address → approved public-key hash. */
    val pins: Map<String, String> = emptyMap(),
    /** Old whole-certificate fingerprint. */
    val legacyFp: String = "",
    val sharePrefix: String = "",
    val useOnline: Boolean = false,
    val services: List<OnlineService> = emptyList(),
    val syncLevel: Int = SyncLevel.WIFI,
    val notWhenLow: Boolean = true,
    val chargingOnly: Boolean = false,
    val vpnPackage: String = "",
    val quietOn: Boolean = false,
    val quietFrom: Int = 22 * 60,
    val quietTo: Int = 6 * 60,
    val silent: Boolean = false,
    val backupAuto: Boolean = true,
    val backupEncrypt: Boolean = false,
    val encryptExport: Boolean = false,
) {
    /** The addresses in use: the main one, then the second one when it is on. */
    val addresses: List<NasAddress>
        get() = listOfNotNull(a1, a2.takeIf { a2On }).filter { !it.isEmpty }

    val nasConfigured: Boolean get() = useNas && a1.url().isNotEmpty() && user.isNotBlank()

    /** The chosen level, capped by the addresses (see [SyncLevel.effective]). */
    val effectiveLevel: Int get() = SyncLevel.effective(syncLevel, addresses)

    fun toJson(): JSONObject = JSONObject()
        .put("useNas", useNas).put("a1", addr(a1)).put("a2", addr(a2)).put("a2On", a2On)
        .put("a2RoleConfirmed", a2RoleConfirmed).put("folder", folder).put("user", user)
        .put("pins", JSONObject(pins)).put("legacyFp", legacyFp).put("sharePrefix", sharePrefix)
        .put("useOnline", useOnline).put("services", JSONArray(services.map { it.toJson() }))
        .put("syncLevel", syncLevel).put("notWhenLow", notWhenLow).put("chargingOnly", chargingOnly)
        .put("vpnPackage", vpnPackage).put("quietOn", quietOn).put("quietFrom", quietFrom)
        .put("quietTo", quietTo).put("silent", silent).put("backupAuto", backupAuto)
        .put("backupEncrypt", backupEncrypt).put("encryptExport", encryptExport)

    companion object {
        private fun addr(a: NasAddress) = JSONObject()
            .put("host", a.host).put("ipMode", a.ipMode).put("https", a.https)
            .put("port", a.port).put("customPort", a.customPort).put("role", a.role.name)

        private fun addrOf(o: JSONObject?, d: NasAddress): NasAddress = if (o == null) d else NasAddress(
            host = o.optString("host"), ipMode = o.optBoolean("ipMode", d.ipMode),
            https = o.optBoolean("https", d.https), port = o.optInt("port"),
            customPort = o.optBoolean("customPort"),
            role = AddrRole.entries.firstOrNull { it.name == o.optString("role") } ?: d.role,
        )

        /** Reads [toJson] back; missing keys keep their defaults. */
        fun fromJson(o: JSONObject): Settings {
            val d = Settings()
            val p = o.optJSONObject("pins")
            val sv = o.optJSONArray("services")
            return Settings(
                useNas = o.optBoolean("useNas", d.useNas),
                a1 = addrOf(o.optJSONObject("a1"), d.a1),
                a2 = addrOf(o.optJSONObject("a2"), d.a2),
                a2On = o.optBoolean("a2On", d.a2On),
                a2RoleConfirmed = o.optBoolean("a2RoleConfirmed", d.a2RoleConfirmed),
                folder = o.optString("folder"), user = o.optString("user"),
                pins = p?.keys()?.asSequence()?.associateWith { p.getString(it) }.orEmpty(),
                legacyFp = o.optString("legacyFp"), sharePrefix = o.optString("sharePrefix"),
                useOnline = o.optBoolean("useOnline", d.useOnline),
                services = sv?.let { a -> (0 until a.length()).map { OnlineService.fromJson(a.getJSONObject(it)) } }.orEmpty(),
                syncLevel = o.optInt("syncLevel", d.syncLevel),
                notWhenLow = o.optBoolean("notWhenLow", d.notWhenLow),
                chargingOnly = o.optBoolean("chargingOnly", d.chargingOnly),
                vpnPackage = o.optString("vpnPackage"),
                quietOn = o.optBoolean("quietOn", d.quietOn),
                quietFrom = o.optInt("quietFrom", d.quietFrom), quietTo = o.optInt("quietTo", d.quietTo),
                silent = o.optBoolean("silent", d.silent),
                backupAuto = o.optBoolean("backupAuto", d.backupAuto),
                backupEncrypt = o.optBoolean("backupEncrypt", d.backupEncrypt),
                encryptExport = o.optBoolean("encryptExport", d.encryptExport),
            )
        }
    }
}
