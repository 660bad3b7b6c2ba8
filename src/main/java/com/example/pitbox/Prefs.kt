/*
 * Keeps the app's settings in one private SharedPreferences file, and exposes each setting as a
 * property or a small get/set pair. `init` must run before any other member, because every
 * accessor goes through `sp`. Values that screens observe are also held in Compose state, so the
 * UI recomposes on change; `init` and `applyShared` reload that state from storage. Storage and
 * cloud sync settings are read from `Nas.store` once `Nas.ready` is true, and from local keys
 * before that. Settings meant to follow the user between devices stamp `shared_at`, and
 * `sharedJson` and `applyShared` carry them between devices.
 */
package com.example.pitbox

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.net.NasConfig
import ch.quavivia.nassync.policy.NetState
import ch.quavivia.nassync.settings.OnlineService
import ch.quavivia.nassync.settings.Settings
import org.json.JSONObject
import java.time.LocalDate
import java.util.Locale
import java.util.UUID

object Prefs {
    /**
     * Name of the preferences file opened by `init`; `Context.MODE_PRIVATE` keeps it to this app.
     */
    const val FILE = "pitbox"

    /**
     * These state holders mirror stored keys so Compose readers are notified of changes; each
     * setter updates the holder and the stored key together, so the two stay in step.
     */
    private val _theme = mutableIntStateOf(0)
    private val _expert = mutableStateOf(false)
    private val _wizardDone = mutableStateOf(false)
    private val _paused = mutableStateOf(false)
    private val _lastSyncAt = mutableLongStateOf(0L)
    private val _lastSyncResult = mutableStateOf("")
    private val _pressureUnit = mutableStateOf("bar")
    private val _tempUnit = mutableStateOf("C")
    private val _kairosOn = mutableStateOf(false)
    private val _level = mutableStateOf("pro")
    /**
     * Null means the user never chose a value, so `trackTempRemind` falls back to the level's
     * default instead of a fixed one.
     */
    private val _ttRemind = mutableStateOf<Boolean?>(null)
    /**
     * Public so screens can observe the last cloud outcome; `cloudResult` writes it and its stored
     * copy together.
     */
    val cloudLastResult = mutableStateOf("")
    val cloudLastOk = mutableLongStateOf(0L)
    private val _mapStyle = mutableStateOf("osm")
    private val _carShape = mutableStateOf("puce")
    private val _car3d = mutableStateOf(true)
    private val _claudeSpent = mutableStateOf(0.0)
    private val _statusAck = mutableLongStateOf(0L)

    /**
     * Set only by `init`; reading any setting before that throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var sp: SharedPreferences
        private set

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _theme.intValue = sp.getInt("theme", 0)
        _expert.value = sp.getBoolean("expert", false)
        _wizardDone.value = sp.getBoolean("wizard_done", false)
        _paused.value = sp.getBoolean("sync_paused", false)
        _lastSyncAt.longValue = sp.getLong("last_sync_at", 0)
        _lastSyncResult.value = sp.getString("last_sync_result", "") ?: ""
        cloudLastResult.value = sp.getString("cloud_last_result", "") ?: ""
        cloudLastOk.longValue = sp.getLong("cloud_last_ok", 0)
        _pressureUnit.value = sp.getString("unit_pressure", "bar") ?: "bar"
        _tempUnit.value = sp.getString("unit_temp", "C") ?: "C"
        _statusAck.longValue = sp.getLong("status_ack", 0)
        _kairosOn.value = sp.getBoolean("kairos_on", false)
        // `Level.of` normalises the stored string, and it also receives null when the key is
        // absent, so `_level` is always a value it produced.
        _level.value = Level.of(sp.getString("level", null))
        // `contains` separates "never set" from a stored false; only a stored value is loaded,
        // otherwise the holder stays null.
        _ttRemind.value = if (sp.contains("tt_remind")) sp.getBoolean("tt_remind", true) else null
        // Falls back to the older boolean `map_tiles` key when no style is stored: true or absent
        // gives "osm", false gives "none".
        _mapStyle.value = sp.getString("map_style", null)
            ?: if (sp.getBoolean("map_tiles", true)) "osm" else "none"
        // `CarMarker.valid` filters the stored shape the same way the `carShape` setter does, so
        // init and setter agree.
        _carShape.value = CarMarker.valid(sp.getString("map_car_shape", null) ?: "puce")
        _car3d.value = sp.getBoolean("car3d_on", true)
    }

    /**
     * Never returns null: both a missing key and a null stored value give `def`.
     */
    fun str(key: String, def: String = ""): String = sp.getString(key, def) ?: def

    fun putStr(key: String, v: String) = sp.edit { putString(key, v) }

    /**
     * Writes a plain string and stamps `shared_at`, so the change counts as newer than older
     * shared settings.
     */
    fun setShared(key: String, v: String) {
        putStr(key, v)
        touchShared()
    }

    // Seals a secret still stored in clear, then returns it opened.
    private fun secret(key: String): String {
        // An empty value is left as is, so an unset key is never sealed or logged.
        val raw = str(key)
        if (raw.isNotEmpty() && !Secrets.isSealed(raw)) {
            putStr(key, Secrets.seal(raw))
            RunLog.i("secrets", "Secret « $key » rangé chiffré")
        }
        return Secrets.open(raw)
    }

    /**
     * Uses core-ktx `edit`, which applies asynchronously by default; the in-memory value is
     * visible at once.
     */
    private fun putBool(key: String, v: Boolean) = sp.edit { putBoolean(key, v) }

    var lang: String
        get(): String = str("lang", "")
        set(v) { putStr("lang", v); touchShared() }

    var theme: Int
        get(): Int = _theme.intValue
        set(v) { _theme.intValue = v; sp.edit { putInt("theme", v) }; touchShared() }

    var standDetails: Boolean
        get(): Boolean = sp.getBoolean("stand_details", true)
        set(v) { putBool("stand_details", v) }

    var betaCode: String
        get(): String = str("beta_code", "")
        set(v) { putStr("beta_code", v.trim().uppercase(Locale.ROOT)) }

    var betaOn: Boolean
        get(): Boolean = sp.getBoolean("beta_on", false)
        set(v) { putBool("beta_on", v) }

    /**
     * True only when `beta_on` was never stored and a code exists. For example, no key with code
     * "AB" gives true, while a stored `beta_on` gives false whatever the code.
     */
    fun betaMigrate(hasKey: Boolean, code: String): Boolean = !hasKey && code.isNotBlank()

    /**
     * Turns beta on once for devices that had a code before `beta_on` existed; after that the key
     * exists, so later calls do nothing.
     */
    fun migrateBetaOn() {
        if (betaMigrate(sp.contains("beta_on"), betaCode)) {
            betaOn = true
            RunLog.i("update", "Versions bêta allumées : appareil déjà dans un groupe bêta")
        }
    }

    // Dev pairing: the admin server's session id and this phone's key, both sealed, and the
    // in-app notices flag.
    var devSid: String
        get() = secret("dev_sid")
        set(v) { putStr("dev_sid", if (v.isEmpty()) "" else Secrets.seal(v)) }
    /**
     * Read-only: the key is generated on first read and stored sealed, and every later read
     * returns the same value.
     */
    val devCert: String
        get() {
            var c = secret("dev_cert")
            // Created once and then kept, so the server sees the same key on every call.
            if (c.isEmpty()) { c = UUID.randomUUID().toString(); putStr("dev_cert", Secrets.seal(c)) }
            return c
        }
    var devNotif: Boolean
        get() = sp.getBoolean("dev_notif", false)
        set(v) { putBool("dev_notif", v) }

    var widgetPiste: Boolean
        get(): Boolean = sp.getBoolean("widget_piste", true)
        set(v) { putBool("widget_piste", v) }

    var gommeFun: Boolean
        get(): Boolean = sp.getBoolean("gomme_fun", true)
        set(v) { putBool("gomme_fun", v) }

    var iconMoodOn: Boolean
        get() = sp.getBoolean("icon_mood", false)
        set(v) { putBool("icon_mood", v) }

    var ecoMode: Boolean
        get(): Boolean = sp.getBoolean("eco_mode", false)
        set(v) { putBool("eco_mode", v) }

    /**
     * The getter is true only when the stored flag is on and `Level.expertAllowed` accepts the
     * current level. The setter stores the raw flag, so raising the level later can bring expert
     * back.
     */
    var expert: Boolean
        get(): Boolean = _expert.value && Level.expertAllowed(_level.value)
        set(v) { _expert.value = v; putBool("expert", v); touchShared() }

    /**
     * Raw stored flag without the level check; shared and exported JSON use this, so the user's
     * choice round-trips unchanged.
     */
    private val expertRaw: Boolean get() = _expert.value

    var trackTempRemind: Boolean
        get() = _ttRemind.value ?: Level.ttRemindDefault(_level.value)
        set(v) { _ttRemind.value = v; putBool("tt_remind", v) }

    var costCurrency: String
        get() = str("cost_currency", "CHF")
        set(v) { putStr("cost_currency", v) }

    var level: String
        get() = _level.value
        set(v) { _level.value = Level.of(v); putStr("level", Level.of(v)); touchShared() }

    var wizardDone: Boolean
        get() = _wizardDone.value
        set(v) { _wizardDone.value = v; putBool("wizard_done", v) }

    var logLevel: Int
        get() = sp.getInt("log_level", 2)
        set(v) {
            sp.edit {
                // Clamped to 1..4 (for example, 7 is stored as 4), and the change time goes into
                // the same edit.
                putInt("log_level", v.coerceIn(1, 4))
                putLong("log_level_at", System.currentTimeMillis())
            }
        }

    val logLevelAt: Long get() = sp.getLong("log_level_at", 0L)

    var storeUsed: Long
        get() = sp.getLong("store_used", 0)
        set(v) = sp.edit { putLong("store_used", v) }

    var storeFree: Long
        get() = sp.getLong("store_free", 0)
        set(v) = sp.edit { putLong("store_free", v) }

    var storeAt: Long
        get() = sp.getLong("store_at", 0)
        set(v) = sp.edit { putLong("store_at", v) }

    var nasPauseUntil: Long
        get() = sp.getLong("nas_pause_until", 0)
        set(v) = sp.edit { putLong("nas_pause_until", v) }

    /**
     * Only valid once `Nas.ready` is true; the getters below check that before reading it.
     */
    private val ns: Settings get() = Nas.store.settings()
    val nasKind: String
        get() = if (!Nas.ready) str("nas_kind", "nas") else if (ns.useNas || !ns.useOnline) "nas" else "webdav"

    /**
     * The first service with a non-empty WebDAV URL, or null when the store is not ready or the
     * kind is "nas".
     */
    fun primaryService(): OnlineService? =
        if (Nas.ready && nasKind == "webdav") ns.services.firstOrNull { it.davUrl().isNotEmpty() } else null

    /**
     * The URL, folder, user and password getters below share the same three-way split: empty
     * before the store is ready, NAS settings for "nas", and the primary service otherwise.
     */
    val nasUrl1: String
        get() = when {
            !Nas.ready -> ""
            nasKind == "nas" -> ns.a1.url()
            else -> primaryService()?.davUrl() ?: ""
        }
    val nasUrl2: String
        get() = if (!Nas.ready || nasKind != "nas" || !ns.a2On) "" else ns.a2.url()
    val nasFolder: String
        get() = when {
            !Nas.ready -> ""
            nasKind == "nas" -> ns.folder
            else -> primaryService()?.folder ?: ""
        }
    val nasUser: String
        get() = when {
            !Nas.ready -> ""
            nasKind == "nas" -> ns.user
            else -> primaryService()?.user ?: ""
        }
    val nasPass: String
        get() = when {
            !Nas.ready -> ""
            nasKind == "nas" -> Nas.store.pass()
            else -> primaryService()?.let { Nas.store.servicePass(it.id) } ?: ""
        }

    val nasCertSha256: String
        get() = if (!Nas.ready) "" else Nas.store.str("cert_whole").ifEmpty { ns.legacyFp }

    val nasConfigured: Boolean
        get() = if (!Nas.ready) false else if (nasKind == "nas") ns.nasConfigured
                else !(primaryService()?.user.isNullOrBlank())

    fun nasConfig(): NasConfig =
        if (nasKind == "nas") Nas.store.nasConfig(NetState.facts(PitBoxApp.instance).signature)
        else primaryService()?.let { Nas.store.serviceConfig(it) } ?: NasConfig(emptyList(), "", "", "")

    fun cloudServices(): List<OnlineService> =
        if (!Nas.ready || !ns.useNas || !ns.useOnline) emptyList()
        else ns.services.filter { it.davUrl().isNotEmpty() && it.user.isNotBlank() }

    val cloudConfigured: Boolean get() = cloudServices().isNotEmpty()

    val cloudUrl: String get() = cloudServices().firstOrNull()?.davUrl() ?: ""

    fun cloudConfig(sv: OnlineService): NasConfig = Nas.store.serviceConfig(sv)

    /**
     * Pauses are stored per service in `Nas.store` under `pause_` plus the service id.
     */
    fun cloudPauseUntil(sv: OnlineService): Long =
        Nas.store.long("pause_${sv.id}")
    fun setCloudPause(sv: OnlineService, until: Long) =
        Nas.store.putLong("pause_${sv.id}", until)
    /**
     * The latest pause among the active cloud services, or 0 when there are none.
     */
    val cloudPauseUntil: Long get() = cloudServices()
        .maxOfOrNull { cloudPauseUntil(it) } ?: 0

    /**
     * The result is always stored, but the success time moves only on "ok", so a failure keeps the
     * last good time.
     */
    fun cloudResult(result: String) {
        cloudLastResult.value = result
        sp.edit { putString("cloud_last_result", result) }
        if (result == "ok") {
            val now = System.currentTimeMillis()
            cloudLastOk.longValue = now
            sp.edit { putLong("cloud_last_ok", now) }
        }
    }

    /**
     * Collects the old local sync keys for hand-over: string keys and boolean keys are read with
     * their own getters, and only keys that exist are included, so absent ones are left out rather
     * than set to defaults.
     */
    fun legacyNasMap(): Map<String, Any?> {
        fun s(k: String) = sp.getString(k, "")
        return buildMap<String, Any?> {
            listOf("nas_kind","nas_url1","nas_url2","nas_base","nas_user","nas_pass","nas_cert",
                "cloud_url","cloud_base","cloud_user","cloud_pass","cloud_cert","device_name")
                .forEach { if (sp.contains(it)) put(it, s(it)) }
            listOf("cloud_on", "sync_wifi", "sync_battery", "sync_charging")
                .forEach { if (sp.contains(it)) put(it, sp.getBoolean(it, false)) }
        }
    }

    fun cleanLegacyAfterSuccess() {
        // Returns early when none of the three keys exists, so repeat calls neither write nor log.
        if (!(sp.contains("nas_pass") || sp.contains("cloud_pass") ||
              sp.contains("device_name"))) return
        sp.edit { remove("nas_pass"); remove("cloud_pass"); remove("device_name") }
        RunLog.i("migration", "Anciens mots de passe et nom de l'appareil retirés des réglages ordinaires (repris dans le module)")
    }

    var onlineVideos: Boolean
        get() = sp.getBoolean("online_videos", false)
        set(v) { putBool("online_videos", v) }

    var onlineRoaming: Boolean
        get() = sp.getBoolean("online_roaming", false)
        set(v) { putBool("online_roaming", v) }

    var deviceName: String
        get() = if (Nas.ready) Nas.store.deviceName.ifEmpty { str("device_name") }
                else str("device_name")
        set(v) { if (Nas.ready && !Nas.store.deviceLocked && v.isNotBlank()) Nas.store.deviceName = v.trim() }

    var syncWifiOnly: Boolean
        get() = !Nas.ready || ns.effectiveLevel <= 1
        set(v) { Nas.store.update { c -> c.copy(syncLevel = if (v) 1 else 2) } }

    /**
     * Reads as false before the store is ready, while `syncBatteryOk` reads as true then.
     */
    var syncCharging: Boolean
        get() = Nas.ready && ns.chargingOnly
        set(v) { Nas.store.update { c -> c.copy(chargingOnly = v) } }

    var syncBatteryOk: Boolean
        get() = !Nas.ready || ns.notWhenLow
        set(v) { Nas.store.update { c -> c.copy(notWhenLow = v) } }

    var syncPaused: Boolean
        get() = _paused.value
        set(v) { _paused.value = v; putBool("sync_paused", v) }

    val lastSyncAt: Long get() = _lastSyncAt.longValue
    val lastSyncResult: String get() = _lastSyncResult.value
    /**
     * As in `cloudResult`, the time moves only on "ok". The widget refresh runs in `runCatching`,
     * so a failure there never reaches the caller.
     */
    fun recordSync(result: String) {
        _lastSyncResult.value = result
        sp.edit { putString("last_sync_result", result) }
        if (result == "ok") {
            val now = System.currentTimeMillis()
            _lastSyncAt.longValue = now
            sp.edit { putLong("last_sync_at", now) }
        }
        runCatching { HomeWidgets.updateAll(PitBoxApp.instance) }
    }

    var lastFailNetKey: String get() = str("last_fail_net")
        set(v) { putStr("last_fail_net", v) }

    var car3d: Boolean
        get() = _car3d.value
        set(v) { _car3d.value = v; putBool("car3d_on", v) }

    var carShape: String
        get() = _carShape.value
        set(v) { _carShape.value = CarMarker.valid(v); putStr("map_car_shape", CarMarker.valid(v)) }

    var mapStyle: String
        get() = _mapStyle.value
        set(v) { _mapStyle.value = v; putStr("map_style", v) }

    var kairosOn: Boolean
        get() = _kairosOn.value
        set(v) { _kairosOn.value = v; putBool("kairos_on", v) }
    var kairosFolder: String
        get() = str("kairos_folder", "/kairos")
        set(v) { putStr("kairos_folder", v.trim().ifEmpty { "/kairos" }) }
    var kairosPass: String
        get() = secret("kairos_pass")
        set(v) { putStr("kairos_pass", Secrets.seal(v)) }
    /**
     * Made once on first read and kept in clear text; later reads return the same id.
     */
    val kairosDeviceId: String
        get() {
            var id = str("kairos_device")
            if (id.isEmpty()) { id = UUID.randomUUID().toString(); putStr("kairos_device", id) }
            return id
        }
    var kairosBase: Map<String, Long>
        get() = runCatching {
            JSONObject(str("kairos_base", "{}")).let { o -> o.keys().asSequence().associateWith { o.getLong(it) } }
        }.getOrElse { emptyMap() }
        set(v) { putStr("kairos_base", JSONObject(). also { o -> v.forEach { (k, mt) -> o.put(k, mt) } }.toString()) }

    var kairosLast: String get() = str("kairos_last")
        set(v) { putStr("kairos_last", v) }
    var kairosLastAt: Long
        get() = sp.getLong("kairos_last_at", 0L)
        set(v) { sp.edit { putLong("kairos_last_at", v) } }

    var obdAddress: String
        get() = str("obd_address")
        set(v) { putStr("obd_address", v) }
    var hrAddress: String get() = str("hr_address")
        set(v) { putStr("hr_address", v) }
    var hrNas: Boolean
        get() = sp.getBoolean("hr_nas", false)
        set(v) { sp.edit { putBoolean("hr_nas", v) } }
    var hrCloud: Boolean
        get() = sp.getBoolean("hr_cloud", false)
        set(v) { sp.edit { putBoolean("hr_cloud", v) } }
    var hrPass: String
        get() = secret("hr_pass")
        set(v) { putStr("hr_pass", Secrets.seal(v)) }
    var rbLinkOn: Boolean
        get() = sp.getBoolean("rb_link_on", true)
        set(v) { sp.edit { putBoolean("rb_link_on", v) } }
    var rbAddress: String get() = str("rb_address")
        set(v) { putStr("rb_address", v) }
    var myRacebox: String
        get() = str("my_racebox")
        set(v) { putStr("my_racebox", v); touchShared() }
    var goproAddress: String get() = str("gopro_address")
        set(v) { putStr("gopro_address", v) }
    var hudLayout: String get() = str("hud_layout")
        set(v) { putStr("hud_layout", v) }
    var driverName: String get() = str("driver_name")
        set(v) { putStr("driver_name", v) }
    var carGender: String get() = str("car_gender")
        set(v) { putStr("car_gender", v) }
    var hudDriver: String get() = str("hud_driver")
        set(v) { putStr("hud_driver", v) }
    var hudCar: String get() = str("hud_car")
        set(v) { putStr("hud_car", v) }
    var hudSaved: String get() = str("hud_saved")
        set(v) { putStr("hud_saved", v) }
    var hudSavedAt: String get() = str("hud_saved_at")
        set(v) { putStr("hud_saved_at", v) }
    /**
     * Stamps `shared_at` for saved HUD changes; the `hudSaved` setters do not stamp it themselves.
     */
    fun hudSavedChanged() = touchShared()
    var introOn: Boolean
        get() = sp.getBoolean("intro_on", false)
        set(v) { putBool("intro_on", v) }
    var slowOn: Boolean
        get() = sp.getBoolean("slow_on", false)
        set(v) { putBool("slow_on", v) }
    /**
     * Doubles are stored as strings; an unset or unparsable value reads as 0.0 here and as 6.0 for
     * `slowLen`.
     */
    var slowStart: Double
        get() = str("slow_start").toDoubleOrNull() ?: 0.0
        set(v) { putStr("slow_start", v.toString()) }
    var slowLen: Double
        get() = str("slow_len").toDoubleOrNull() ?: 6.0
        set(v) { putStr("slow_len", v.toString()) }
    var slowSpeed: Float
        get() = sp.getFloat("slow_speed", 0.25f)
        set(v) { sp.edit { putFloat("slow_speed", v) } }
    fun mergeHudSaved(o: JSONObject): Boolean {
        // `HudEdit.merge` gets the local and incoming saved layout, each with its time. Missing
        // incoming fields are passed as empty strings.
        val (n, at, remote) = HudEdit.merge(hudSaved, hudSavedAt, o.optString("hud_saved", ""), o.optString("hud_saved_at", ""))
        // Writes only when the merge changed the text or the time, so an unchanged merge leaves
        // storage untouched.
        if (n != hudSaved || at != hudSavedAt) { hudSaved = n; hudSavedAt = at }
        // Returns the merge's third value as it is.
        return remote
    }
    var goproOldOffset: Long
        get() = sp.getLong("gopro_old_offset", 0)
        set(v) = sp.edit { putLong("gopro_old_offset", v) }

    var goproOldOffsetUntil: Long
        get() = sp.getLong("gopro_old_offset_until", 0)
        set(v) = sp.edit { putLong("gopro_old_offset_until", v) }

    var goproAutoFetch: Boolean
        get() = sp.getBoolean("gopro_autofetch", true)
        set(v) = sp.edit { putBoolean("gopro_autofetch", v) }

    var goproAuto: Boolean
        get() = sp.getBoolean("gopro_auto", true)
        set(v) = sp.edit { putBoolean("gopro_auto", v) }

    /**
     * An empty stored value reads as "air".
     */
    var ruuviPlace: String get() = str("ruuvi_place").ifEmpty { "air" }
        set(v) { putStr("ruuvi_place", v) }
    var ruuviCabin: String get() = str("ruuvi_cabin")
        set(v) { putStr("ruuvi_cabin", v) }
    var gommeLevel: Int
        get() = sp.getInt("gomme_level", 2)
        set(v) { sp.edit { putInt("gomme_level", v) } }
    var cabinHeatC: Int
        get() = sp.getInt("cabin_heat_c", 35)
        set(v) { sp.edit { putInt("cabin_heat_c", v) } }
    var ruuviAddress: String get() = str("ruuvi_address")
        set(v) { putStr("ruuvi_address", v) }
    var ruuviOn: Boolean
        get() = sp.getBoolean("ruuvi_on", false)
        set(v) { sp.edit { putBoolean("ruuvi_on", v) } }
    /**
     * A missing address, or a stored value that does not parse, gives an empty name.
     */
    fun ruuviName(addr: String): String = runCatching { JSONObject(str("ruuvi_names")).optString(addr) }.getOrDefault("")
    fun setRuuviName(addr: String, name: String) {
        // Starts from an empty object when the stored JSON does not parse, so the setter can still
        // write.
        val o = runCatching { JSONObject(str("ruuvi_names")) }.getOrDefault(JSONObject())
        // A blank name removes the entry; other names are stored trimmed.
        if (name.isBlank()) o.remove(addr) else o.put(addr, name.trim())
        putStr("ruuvi_names", o.toString())
    }
    var ruuviFavs: Set<String>
        get() = str("ruuvi_favs").split(",").filter { it.isNotBlank() }.toSet()
        set(v) { putStr("ruuvi_favs", v.joinToString(",")) }
    var ruuviTrackOffset: Double?
        get() = str("ruuvi_track_off").toDoubleOrNull()
        set(v) { putStr("ruuvi_track_off", v?.toString() ?: "") }

    fun rbCalib(date: String): String = str("rb_calib_$date")
    fun lastRbCalib(): Pair<String, String>? {
        // Takes the key that sorts last as a string. It returns null when no such key exists or
        // when that key's value is blank.
        val newest = sp.all.keys.filter { it.startsWith("rb_calib_") }.maxOrNull() ?: return null
        return (newest.removePrefix("rb_calib_") to str(newest)).takeIf { it.second.isNotBlank() }
    }
    fun setRbCalib(date: String, v: String) {
        sp.edit {
            // All other `rb_calib_` keys are removed in the same edit, so at most one calibration
            // stays stored.
            sp.all.keys.filter { it.startsWith("rb_calib_") && it != "rb_calib_$date" }
                .forEach { remove(it) }
            putString("rb_calib_$date", v)
            remove("rbcal_kept")
        }
    }
    var gpsAutoStop: Boolean get() = sp.getBoolean("gps_auto_stop", true)
        set(v) { sp.edit { putBoolean("gps_auto_stop", v) } }
    var accGravity: String get() = str("acc_gravity")
        set(v) { putStr("acc_gravity", v) }
    var accForward: String get() = str("acc_forward")
        set(v) { putStr("acc_forward", v) }
    var hrOldNasCleaned: Boolean get() = sp.getBoolean("hr_old_nas_cleaned", false)
        set(v) { sp.edit { putBoolean("hr_old_nas_cleaned", v) } }
    var hrNasCopy: Boolean get() = sp.getBoolean("hr_nas_copy", false)
        set(v) { sp.edit { putBoolean("hr_nas_copy", v) } }
    var pilotReminders: String get() = str("pilot_reminders")
        set(v) { putStr("pilot_reminders", v); touchShared() }

    fun circuitNote(id: String): String = str("circuit_note_$id")
    /**
     * Goes through `putShared`, so note changes stamp `shared_at` and count as newer for other
     * devices.
     */
    fun setCircuitNote(id: String, v: String) = putShared("circuit_note_$id", v)

    fun circuitLine(id: String): List<Double> {
        // A line is exactly four numbers; parts that are not numbers are dropped first. For
        // example, "1;2;x;4" leaves three numbers, so the result is empty.
        val l = str("circuit_line_$id").split(';').mapNotNull { it.toDoubleOrNull() }
        return if (l.size == 4) l else emptyList()
    }
    fun setCircuitLine(id: String, l: List<Double>) = putShared("circuit_line_$id", l.joinToString(";"))

    fun circuitTempOffset(id: String): Double? =
        if (id.isEmpty()) null else str("circuit_tt_$id").toDoubleOrNull()
    fun circuitTempLearnedKey(id: String): String = str("circuit_tt_key_$id")
    /**
     * The offset and the key it was learned under are stored side by side, so
     * `circuitTempLearnedKey` can tell which conditions gave the offset.
     */
    fun setCircuitTempOffset(id: String, v: Double, key: String) {
        putStr("circuit_tt_$id", v.toString())
        putStr("circuit_tt_key_$id", key)
    }

    fun forgetLearned() {
        // Learned lines are set to an empty string instead of removed, through `putShared`.
        // `circuitLines` still exports these empty entries, and `applyShared` writes them on the
        // receiving side.
        sp.all.keys.filter { it.startsWith("circuit_line_") }.forEach { setCircuitLine(it.removePrefix("circuit_line_"), emptyList()) }
        // The prefix also matches `circuit_tt_key_`, so both the offsets and their learned keys
        // are removed.
        sp.edit { sp.all.keys.filter { it.startsWith("circuit_tt_") }.forEach { remove(it) } }
    }

    private fun circuitLines(): JSONObject {
        val o = JSONObject()
        // Builds circuit id to raw stored string; only String values are taken.
        for ((k, v) in sp.all) if (k.startsWith("circuit_line_") && v is String) o.put(k.removePrefix("circuit_line_"), v)
        return o
    }

    fun putShared(k: String, v: String) { putStr(k, v); touchShared() }
    private fun circuitCorners(): JSONObject {
        val o = JSONObject()
        for ((k, v) in sp.all) if (k.startsWith("circuit_corners_") && v is String) o.put(k.removePrefix("circuit_corners_"), v)
        return o
    }

    private fun circuitNotes(): JSONObject {
        val o = JSONObject()
        for ((k, v) in sp.all) if (k.startsWith("circuit_note_") && v is String) o.put(k.removePrefix("circuit_note_"), v)
        return o
    }
    var claudeKey: String
        get() = secret("claude_key")
        set(v) { putStr("claude_key", Secrets.seal(v.trim())) }
    /**
     * Clamped to 1..5 both when read and when written, so a value outside that range stored
     * earlier still reads inside it.
     */
    var claudeSearchMax: Int
        get() = sp.getInt("claude_search_max", 2).coerceIn(1, 5)
        set(v) { sp.edit { putInt("claude_search_max", v.coerceIn(1, 5)) } }

    var claudeModel: String
        get() = str("claude_model", ClaudeApi.MODELS.first().id)
        set(v) { putStr("claude_model", v) }

    fun claudePrice(model: String, out: Boolean): Double =
        Prefs.str("claude_price_${if (out) "out" else "in"}_$model").toDoubleOrNull()
            ?: ClaudeApi.model(model).let { if (out) it.outUsd else it.inUsd }

    fun setClaudePrice(model: String, out: Boolean, v: Double) =
        Prefs.putStr("claude_price_${if (out) "out" else "in"}_$model", v.toString())

    var claudeLoaded: Double
        get() = str("claude_loaded").toDoubleOrNull() ?: 0.0
        set(v) { putStr("claude_loaded", v.toString()); claudeAlerts = 0 }

    var claudeSpent: Double
        get() = _claudeSpent.value.takeIf { it > 0 } ?: (Prefs.str("claude_spent").toDoubleOrNull() ?: 0.0)
            .also { _claudeSpent.value = it }
        set(v) { _claudeSpent.value = v; putStr("claude_spent", v.toString()) }

    var claudeAuto: Boolean
        get() = sp.getBoolean("claude_auto", false)
        set(v) { putBool("claude_auto", v) }

    var claudeDayBudget: Double
        get() = str("claude_day_budget").toDoubleOrNull() ?: 0.5
        set(v) { putStr("claude_day_budget", v.toString()) }

    var claudeMinDelayMin: Int
        get() = sp.getInt("claude_delay", 15)
        set(v) { sp.edit { putInt("claude_delay", v) } }

    var claudeAutoLastAt: Long
        get() = sp.getLong("claude_auto_last", 0)
        set(v) { sp.edit { putLong("claude_auto_last", v) } }

    var claudeDaySpent: Double
        get() {
            // Stored as today's ISO date, a colon, and the amount. A value written on an earlier
            // day reads as 0.0, so the daily total starts over each day without a reset call.
            val s = str("claude_day_spent").split(':')
            return if (s.size == 2 && s[0] == LocalDate.now().toString()) s[1].toDoubleOrNull() ?: 0.0 else 0.0
        }
        set(v) { putStr("claude_day_spent", "${LocalDate.now()}:$v") }

    fun autoMark(sessionId: String): String = str("auto_$sessionId")
    fun setAutoMark(sessionId: String, v: String) = putStr("auto_$sessionId", v)

    var claudeAlerts: Int
        get() = sp.getInt("claude_alerts", 0)
        set(v) { sp.edit { putInt("claude_alerts", v) } }

    var lastPressureAlert: String get() = str("last_pressure_alert")
        set(v) { putStr("last_pressure_alert", v) }

    fun uploadedMark(name: String): String {
        // The copy in `Nas.store` wins when the store is ready and has one; otherwise the old
        // local key is used.
        val v = if (Nas.ready) Nas.store.str("up_$name") else ""
        return v.ifEmpty { str("up_$name") }
    }

    fun markUploaded(name: String, mark: String) {
        // Writes to only one place: `Nas.store` when ready, the local file otherwise.
        if (Nas.ready) Nas.store.putStr("up_$name", mark) else putStr("up_$name", mark)
    }

    val lastCrashAt: Long get() = sp.getLong("last_crash_at", 0)
    /**
     * `commit = true` writes synchronously, so the time is on disk when the call returns.
     */
    fun markCrash() { sp.edit(commit = true) { putLong("last_crash_at", System.currentTimeMillis()) } }

    var statusAckAt: Long get() = _statusAck.longValue
        set(v) { _statusAck.longValue = v; sp.edit { putLong("status_ack", v) } }

    var pressureUnit: String
        get() = _pressureUnit.value
        set(v) { _pressureUnit.value = v; putStr("unit_pressure", v); touchShared() }
    var tempUnit: String
        get() = _tempUnit.value
        set(v) { _tempUnit.value = v; putStr("unit_temp", v); touchShared() }

    val sharedAt: Long get() = sp.getLong("shared_at", 0)

    /**
     * Timestamp of the last local change to a shared setting; `sharedJson` sends it as
     * `changedAt`.
     */
    private fun touchShared() = sp.edit { putLong("shared_at", System.currentTimeMillis()) }

    /**
     * Builds the settings that follow the user across devices. Expert is sent raw, and circuit
     * lines, corners and notes go as nested objects keyed by circuit id.
     */
    fun sharedJson(): JSONObject = JSONObject().apply {
        put("changedAt", sharedAt)
        put("lang", lang); put("theme", theme); put("expert", expertRaw)
        put("level", level)
        put("unit_pressure", pressureUnit); put("unit_temp", tempUnit)
        put("pilot_reminders", pilotReminders)
        put("circuit_notes", circuitNotes())
        put("circuit_lines", circuitLines())
        put("circuit_corners", circuitCorners())
        put("hud_saved", hudSaved)
        put("hud_saved_at", hudSavedAt)
        put("hud_hidden", str("hud_hidden"))
        put("my_racebox", myRacebox)
        put("gopro_default", str("gopro_default"))
        put("gopro_nicks", str("gopro_nicks"))
        put("gopro_known", str("gopro_known"))
        put("dash_sets", str("dash_sets"))
        put("gopro_presets", str("gopro_presets"))
    }

    fun applyShared(o: JSONObject) {
        sp.edit {
            // Each scalar falls back to the current local value when the incoming JSON lacks it,
            // so a missing field leaves the setting unchanged.
            putString("lang", o.optString("lang", lang))
            putInt("theme", o.optInt("theme", theme))
            putBoolean("expert", o.optBoolean("expert", expertRaw))
            if (o.has("level")) putString("level", Level.of(o.optString("level")))
            putString("unit_pressure", o.optString("unit_pressure", pressureUnit))
            putString("unit_temp", o.optString("unit_temp", tempUnit))
            // The incoming `changedAt` becomes the local `shared_at`; when it is missing,
            // `optLong` gives 0.
            putLong("shared_at", o.optLong("changedAt"))
            if (o.has("pilot_reminders")) putString("pilot_reminders", o.optString("pilot_reminders"))
            if (o.has("hud_hidden")) putString("hud_hidden", o.optString("hud_hidden"))
            if (o.has("my_racebox")) putString("my_racebox", o.optString("my_racebox"))
            if (o.has("gopro_default")) putString("gopro_default", o.optString("gopro_default"))
            if (o.has("gopro_nicks")) putString("gopro_nicks", o.optString("gopro_nicks"))
            // These three are taken only when non-blank, while the keys above are taken whenever
            // present, even when empty.
            if (o.optString("dash_sets").isNotBlank()) putString("dash_sets", o.optString("dash_sets"))
            if (o.optString("gopro_presets").isNotBlank()) putString("gopro_presets", o.optString("gopro_presets"))
            if (o.optString("gopro_known").isNotBlank()) {
                val incoming = GoProKnown.decode(o.optString("gopro_known"))
                val mine = GoProKnown.decode(sp.getString("gopro_known", "[]") ?: "[]")
                // Adds only cameras whose address is not known yet
                val merged = incoming.fold(mine) { acc, cam ->
                    if (acc.any { it.address == cam.address }) acc else acc + cam
                }
                putString("gopro_known", GoProKnown.encode(merged))
            }
            // Incoming lines and notes replace local ones for the same circuit id without
            // comparing ages.
            o.optJSONObject("circuit_lines")?.let { j -> j.keys().forEach { putString("circuit_line_$it", j.optString(it)) } }
            o.optJSONObject("circuit_corners")?.let { j -> j.keys().forEach {
                val incoming = j.optString(it)
                val mine = sp.getString("circuit_corners_$it", null)
                val incAt = CircuitCorners.fromJson(incoming)?.at ?: 0L
                // Corners are kept per circuit by their `at` time. An unparsable incoming value
                // counts as 0 and a missing or unparsable local one as -1, so incoming 100 over
                // local 100 keeps the local copy, while any incoming value beats a missing local
                // one.
                val mineAt = mine?.let { m -> CircuitCorners.fromJson(m)?.at } ?: -1L
                if (incAt > mineAt) putString("circuit_corners_$it", incoming)
            } }
            o.optJSONObject("circuit_notes")?.let { j -> j.keys().forEach { putString("circuit_note_$it", j.optString(it)) } }
        }
        // The state holders are reloaded after the edit; `apply` has already updated the in-memory
        // preferences, so these reads see the new values.
        _theme.intValue = sp.getInt("theme", 0)
        _expert.value = sp.getBoolean("expert", false)
        _level.value = Level.of(sp.getString("level", null))
        _pressureUnit.value = str("unit_pressure", "bar")
        _tempUnit.value = str("unit_temp", "C")
        MyRaceBox.adopt()
        // Bumps the counter so observers of `Dash.tick` run again after the merge.
        Dash.tick.intValue++
        HudFav.reload()
    }

    /**
     * Exports a readable settings snapshot, indented by 2 spaces. The sync settings section is
     * included only when the store is ready.
     */
    fun exportJson(): String = JSONObject().apply {
        put("lang", lang); put("theme", theme); put("expert", expertRaw)
        put("level", level)
        if (Nas.ready) put("nassync", Nas.store.settings().toJson())
        put("device_name", deviceName)
        put("unit_pressure", pressureUnit); put("unit_temp", tempUnit)
        put("built", "29.11.2026 07:34 +01:00")
    }.toString(2)
}
