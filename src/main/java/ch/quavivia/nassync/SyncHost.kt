/*
 * Declares what a host app supplies to the NAS sync: identity strings, backup bytes via exportData
 * and importData, preview lines, sync triggers and Compose slots. Members with bodies are
 * defaults, so an app has to implement only the abstract ones.
 */
package ch.quavivia.nassync

import ch.quavivia.nassync.net.NasClient

/**
 * Was eine App der NAS-Synchronisation bereitstellen muss.
 */
interface SyncHost {
    val secretAlias: String

    val envelopeId: String

    val appName: String

    /**
     * pendingActions, deviceFolderMarkers and otherAppWriters default to empty collections, and
     * the boolean flags below default to false.
     */
    fun pendingActions(): List<String> = emptyList()

    val deviceFolderMarkers: List<String> get() = emptyList()

    val backupsWaitForUserDevices: Boolean get() = false

    val canKeepBoth: Boolean get() = false

    /** Zielordner einer Neuinstallation: `Apps/<appName>`. */
    val newInstallFolder: String get() = "Apps/$appName"
    suspend fun importData(bytes: ByteArray, replace: Boolean): Boolean
    val userFolderLevel: Boolean get() = false
    suspend fun exportData():ByteArray
    /**
     * The default ignores nas and appRoot and returns an empty list.
     */
    fun knownDevices(nas: NasClient, appRoot: List<String>): List<ch.quavivia.nassync.tech.DeviceEntry> = emptyList()
    fun previewLines(bytes: ByteArray): List<String>
    fun syncNow()
    fun settingsChanged()
    val backupExt: String

    val otherAppWriters: Set<String> get() = emptySet()

    /** Auswahl der Medienquelle; Vorgabe ist [DefaultMediaChoice]. */
    @androidx.compose.runtime.Composable
    fun MediaChoice(service: ch.quavivia.nassync.settings.OnlineService,
                    onChange: (ch.quavivia.nassync.settings.OnlineService) -> Unit) = DefaultMediaChoice(service, onChange)

    /**
     * Above and OwnZone default to empty composables, so they draw nothing unless overridden.
     */
    @androidx.compose.runtime.Composable fun Above() {}

    @androidx.compose.runtime.Composable fun OwnZone() {}

    fun suggestDeviceName(): String
    fun appVersion(): Long

    /**
     * Returns null unless overridden.
     */
    fun baseFormat(): ch.quavivia.nassync.tech.FormatInfo? = null

    val renameKey: String
    fun localized(ctx: android.content.Context): android.content.Context = ctx
    val notificationIcon: Int
}
