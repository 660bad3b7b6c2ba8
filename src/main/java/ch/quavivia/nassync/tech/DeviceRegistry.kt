package ch.quavivia.nassync.tech

import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.net.NasClient
import org.json.JSONArray

/**
 * The device registry: one file per device and account under `_System/devices/`,
 * plus the list of retired devices (`_retired.json`).
 */
object DeviceRegistry {

    /** At most one registration a day, and at once when the version or format changes. */
    const val DUE_MS = 24L * 60 * 60_000

    fun key(user: String, name: String): String =
        "${user.trim().lowercase()}@${name.trim()}".replace(Regex("""[\\/:*?"<>|]"""), "-")

    fun dir(appRoot: List<String>): List<String> = appRoot + listOf(TechFolders.SYSTEM, "devices")

    fun path(appRoot: List<String>, user: String, name: String): List<String> =
        dir(appRoot) + "${key(user, name)}.json"

    private fun retiredPath(appRoot: List<String>) = dir(appRoot) + "_retired.json"

    /** null when the list can't be read. */
    private fun retiredKeysOrNull(nas: NasClient, appRoot: List<String>): Set<String>? =
        runCatching { JSONArray(nas.getText(retiredPath(appRoot)) ?: "[]") }.getOrNull()
            ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }

    private fun retiredKeys(nas: NasClient, appRoot: List<String>): Set<String> =
        retiredKeysOrNull(nas, appRoot).orEmpty()

    /** Is a registration due? [stamp] = (last registration, "version:format"). */
    fun due(stamp: Pair<Long, String>, appVersion: Long, format: Int, now: Long): Boolean =
        stamp.second != "$appVersion:$format" || now - stamp.first !in 0 until DUE_MS

    /**
     * The registered devices, completed by those the host knows ([known], marked legacy
     * unless it is this device) except [otherAppWriters]; retired ones carry retired.
     */
    fun read(
        nas: NasClient, appRoot: List<String>, known: List<DeviceEntry>, user: String,
        otherAppWriters: Set<String>, deviceName: String,
    ): List<DeviceEntry> {
        val files = runCatching { nas.entries(dir(appRoot)) }.getOrDefault(emptyList())
            .filter { !it.isFolder && it.name.endsWith(".json") && !it.name.startsWith("_") }
        val listed = files.mapNotNull { f ->
            runCatching { DeviceEntry.parse(nas.getText(dir(appRoot) + f.name)) }.getOrNull()
        }
        val keys = listed.map { it.key }.toSet()
        val legacy = known.filter { it.name !in otherAppWriters }
            .map { if (it.user.isBlank()) it.copy(user = user) else it }
            .filter { it.key !in keys }
            .map { it.copy(legacy = it.name != deviceName) }
        val retired = retiredKeys(nas, appRoot)
        return (listed + legacy).map { if (it.key in retired) it.copy(retired = true) else it }
    }

    /**
     * Active devices (seen within [DeviceLease.ACTIVE_MS]) that don't handle [format] yet;
     * they hold back a format change.
     */
    fun blocking(devices: List<DeviceEntry>, now: Long, format: Int = 1): List<DeviceEntry> =
        devices.filter { !it.retired && it.formatMax < format && now - it.lastActive <= DeviceLease.ACTIVE_MS }

    fun ready(devices: List<DeviceEntry>, now: Long, format: Int): Boolean =
        blocking(devices, now, format).isEmpty()

    /** Retires a device: noted in `_retired.json`, its registry file deleted. */
    fun retire(nas: NasClient, appRoot: List<String>, d: DeviceEntry): Boolean {
        val keys = (retiredKeysOrNull(nas, appRoot) ?: return false) + d.key
        nas.ensureDirs(dir(appRoot))
        nas.put(retiredPath(appRoot), JSONArray(keys.sorted()).toString())
        runCatching { nas.delete(path(appRoot, d.user, d.name)) }
        NasLog.i("appareils", "« ${d.name} » retiré du registre")
        return true
    }
}
