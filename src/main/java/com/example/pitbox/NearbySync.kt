package com.example.pitbox

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ch.quavivia.nassync.status.NasStatus
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.Strategy
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Direct sync between two phones, without internet (Nearby Connections).
 *
 * Manual: the dialog advertises and discovers under a name marked "·m"; the first pairing is confirmed there.
 * Auto: while the app is open (or NearbyBgService runs), paired phones that stay near are synced every hour at
 * most. A name ending in "+" tells that the phone reaches the NAS.
 *
 * Exchange, once connected: each side sends a hello with what it holds; each answers with a plan (how many files
 * follow), its data as one "big" file (never counted), then the telemetry files and videos the other lacks, each
 * announced by a meta message that carries its payload id.
 */
object NearbySync {
    private const val SERVICE = "com.example.pitbox.sync"
    private const val NOTIF = 1750
    /** Near for this long before an auto sync. */
    const val NEAR_MS = 5 * 60_000L
    /** At most one auto sync per peer in this time. */
    const val EVERY_MS = 60 * 60_000L

    // ── state shown by the card, the dialog and the strip ──
    /** "", "search", "connected", "done", "perm" or "error". */
    val state = mutableStateOf("")
    val autoRun = mutableStateOf(false)
    /** Connected with the dialog closed. */
    val background = mutableStateOf(false)
    val peer = mutableStateOf("")
    val curName = mutableStateOf("")
    val curProg = mutableFloatStateOf(0f)
    val got = mutableIntStateOf(0)
    val sent = mutableIntStateOf(0)
    val expected = mutableIntStateOf(0)
    val outTotal = mutableIntStateOf(0)

    /** Incoming files still counted: the plan's number, less the ones that failed. */
    @Volatile var waiting = 0
    val received: MutableMap<Long, Payload> = ConcurrentHashMap()
    val complete: MutableMap<Long, Payload> = ConcurrentHashMap()
    val metas: MutableMap<Long, JSONObject> = ConcurrentHashMap()
    val outPending: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** Paired phones seen by the auto search: endpoint id → (name, seen at). */
    val near: MutableMap<String, Pair<String, Long>> = ConcurrentHashMap()

    @Volatile var myName = ""
    @Volatile var peerId = ""
    @Volatile var autoSearching = false
    @Volatile var advertisedFlag = false

    private var app: Context? = null
    @Volatile private var planGot = false
    @Volatile private var dataGot = false
    @Volatile private var applying = false
    @Volatile private var bigPid: Long? = null
    @Volatile private var queued = false
    @Volatile private var finishing = false
    private var loop: Job? = null
    private var watchJob: Job? = null
    private var dogJob: Job? = null

    // ── settings ──
    var auto: Boolean
        get() = Prefs.sp.getBoolean("ns_auto", false)
        set(v) { Prefs.sp.edit().putBoolean("ns_auto", v).apply() }

    var shareHr: Boolean
        get() = Prefs.sp.getBoolean("ns_hr", false)
        set(v) { Prefs.sp.edit().putBoolean("ns_hr", v).apply() }

    /** This phone's id in the names it advertises, made once. */
    private val myId: String
        get() = Prefs.str("ns_id").ifEmpty {
            ByteArray(4).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                .also { Prefs.putStr("ns_id", it) }
        }

    /** "Name·id", "·m" added for a manual search. */
    private fun name(manual: Boolean): String {
        val shown = Prefs.deviceName.ifBlank { Build.MODEL.orEmpty() }.replace("·", " ").take(30)
        return "$shown·$myId" + if (manual) "·m" else ""
    }

    fun idOf(endpointName: String): String = endpointName.split("·").getOrElse(1) { "" }.removeSuffix("+")
    fun isManual(endpointName: String): Boolean = endpointName.removeSuffix("+").endsWith("·m")

    /** Paired phones. */
    fun known(): Set<String> = Prefs.str("ns_known").split(',').filter { it.isNotBlank() }.toSet()
    fun hasKnown(): Boolean = known().isNotEmpty()
    fun addKnown(id: String) {
        if (id.isBlank() || id in known()) return
        Prefs.putStr("ns_known", (known() + id).joinToString(","))
        RunLog.i("synchro directe", "Appareil appairé")
    }

    /** Only one of the two phones asks for the connection: the one with the smaller id. */
    fun iCall(me: String, other: String): Boolean = idOf(me) < idOf(other)

    /** This phone reached the NAS within the last hour. */
    fun nasOk(): Boolean = runCatching {
        Prefs.nasConfigured && System.currentTimeMillis() - NasStatus.lastOkAt.longValue < 60 * 60_000L
    }.getOrDefault(false)

    /** Near long enough, and no auto sync with that phone for a full period. */
    fun autoDue(seenAt: Long, lastSync: Long, now: Long): Boolean =
        now - seenAt >= NEAR_MS && now - lastSync >= EVERY_MS

    /** Both phones reach the NAS: the NAS syncs them. */
    fun skipAuto(nasOk: Boolean, other: String): Boolean = nasOk && other.endsWith("+")

    fun life(app: Context, manual: Boolean): ConnectionLifecycleCallback = LifecycleCallback(app, manual)
    fun payloads(app: Context, id: String): PayloadCallback = PayloadsCallback(app, id)

    fun permissions(): List<String> = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.NEARBY_WIFI_DEVICES)
    }

    private fun granted(ctx: Context) = permissions().all {
        ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
    }

    fun title(): String = AppLocale.wrap(PitBoxApp.instance).getString(R.string.ns_title)

    /** Share done, 0..1; [cur] is the part of the file being received. */
    fun progress(got: Int, expected: Int, sent: Int, outTotal: Int, cur: Float): Float {
        val total = expected + outTotal
        return if (total <= 0) 0f else ((got + sent + cur) / total).coerceIn(0f, 1f)
    }

    fun label(m: JSONObject?): String = m?.optString("name").orEmpty()

    fun fail(what: String, e: Exception) {
        RunLog.w("synchro directe", "Échec ($what) : ${e.message ?: e.javaClass.simpleName}")
        if (!autoRun.value && state.value != "connected") state.value = "error"
    }

    fun reset() {
        got.intValue = 0; sent.intValue = 0; expected.intValue = 0; outTotal.intValue = 0
        waiting = 0
        curName.value = ""; curProg.floatValue = 0f
        received.clear(); complete.clear(); metas.clear(); outPending.clear()
        peer.value = ""; peerId = ""
        planGot = false; dataGot = false; applying = false; bigPid = null; queued = false; finishing = false
    }

    // ── searching ──

    private fun advertise(app: Context, manual: Boolean) {
        val c = Nearby.getConnectionsClient(app)
        c.startAdvertising(myName, SERVICE, life(app, manual),
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build())
            .addOnFailureListener { fail("annonce", it) }
        c.startDiscovery(SERVICE, SearchCallback(manual, c, app),
            DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build())
            .addOnFailureListener { fail("recherche", it) }
    }

    /** Manual search, from the dialog. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        this.app = app
        stopAuto(app)
        autoRun.value = false
        reset()
        background.value = false
        state.value = "search"
        myName = name(manual = true)
        advertise(app, manual = true)
        RunLog.i("synchro directe", "Recherche d'un téléphone proche")
    }

    /** Ends a manual session. */
    fun stop(ctx: Context) {
        val app = ctx.applicationContext
        runCatching { Nearby.getConnectionsClient(app).stopAllEndpoints() }
        notify(app, true)
    }

    /** Auto search on, unless switched off, in Eco mode, without paired phone or during a manual session. */
    fun resumeAuto(ctx: Context) {
        val app = ctx.applicationContext
        this.app = app
        if (!auto || Eco.on || !hasKnown() || !granted(app)) return
        NearbyBg.maybeStart(app)
        if (autoSearching || state.value == "search" || state.value == "connected") return
        autoSearching = true
        advertisedFlag = nasOk()
        myName = name(manual = false) + if (advertisedFlag) "+" else ""
        advertise(app, manual = false)
        loop?.cancel()
        loop = PitBoxApp.scope.launch(Dispatchers.Main) { startSearchLoop(app) }
    }

    /** Auto search off when the app leaves the screen; the background service and a running sync keep it. */
    fun pauseAuto(ctx: Context) {
        if (NearbyBg.running.value || autoRun.value) return
        if (state.value == "search" || state.value == "connected") return
        stopAuto(ctx.applicationContext)
    }

    private fun stopAuto(app: Context) {
        if (!autoSearching) return
        autoSearching = false
        loop?.cancel(); loop = null
        near.clear()
        runCatching { Nearby.getConnectionsClient(app).stopAllEndpoints() }
    }

    /** A connection left in the background: the notification follows it. */
    fun watch(ctx: Context) {
        val app = ctx.applicationContext
        if (watchJob?.isActive == true) return
        watchJob = PitBoxApp.scope.launch(Dispatchers.Main) { watchLoop(app) }
    }

    /** An auto sync that finds no connection is given up after 90 s. */
    fun watchdog(app: Context) {
        this.app = app.applicationContext
        dogJob?.cancel()
        dogJob = PitBoxApp.scope.launch(Dispatchers.Main) { watchdogTimer(app) }
    }

    fun notify(app: Context, end: Boolean = false) {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        if (end) { nm.cancel(NOTIF); return }
        val t = AppLocale.wrap(app)
        val n = NotificationCompat.Builder(app, Notifier.CH_SYNC)
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(t.getString(R.string.ns_title))
            .setContentText(t.getString(R.string.ns_strip, peer.value, got.intValue + sent.intValue,
                expected.intValue + outTotal.intValue))
            .setProgress(100, (progress(got.intValue, expected.intValue, sent.intValue, outTotal.intValue,
                if (curName.value.isNotEmpty()) curProg.floatValue else 0f) * 100).toInt(),
                expected.intValue + outTotal.intValue == 0)
            .setOngoing(true).setSilent(true)
            .build()
        runCatching { nm.notify(NOTIF, n) }
    }

    /** End of an auto sync: connection closed, the peer's time noted, the search goes on. */
    fun autoFinished(app: Context) {
        if (!autoRun.value) return
        autoRun.value = false
        dogJob?.cancel()
        if (peerId.isNotEmpty()) Prefs.sp.edit().putLong("ns_last_$peerId", System.currentTimeMillis()).apply()
        if (state.value == "connected") state.value = if (recvDone()) "done" else "error"
        RunLog.i("synchro directe", "Synchro auto terminée (${got.intValue} reçu(s), ${sent.intValue} envoyé(s))")
        runCatching { Nearby.getConnectionsClient(app).stopAllEndpoints() }
        notify(app, true)
        // stopAllEndpoints also ended the search: it starts again.
        if (autoSearching) {
            autoSearching = false
            loop?.cancel()
            resumeAuto(app)
        }
    }

    // ── exchange ──

    /** All the peer's files are in: its plan came, its data too, and every counted file arrived or failed. */
    fun recvDone(): Boolean {
        val big = bigPid
        val dataDone = dataGot ||
            (big != null && !applying && big !in metas && big !in received && big !in complete)
        return planGot && dataDone && got.intValue >= waiting
    }

    /** Both ways done: the session closes two seconds later. */
    fun maybeDone() {
        val a = app ?: return
        if (finishing || state.value != "connected" || !queued || outPending.isNotEmpty() || !recvDone()) return
        finishing = true
        curName.value = ""
        PitBoxApp.scope.launch(Dispatchers.Main) { MaybeDoneBlock(a).run() }
    }

    fun sendJson(app: Context, id: String, o: JSONObject) {
        this.app = app.applicationContext
        Nearby.getConnectionsClient(app).sendPayload(id, Payload.fromBytes(o.toString().toByteArray(Charsets.UTF_8)))
            .addOnFailureListener { fail("envoi", it) }
    }

    /** What this phone holds, so the other sends only what is missing. */
    fun hello(app: Context): JSONObject = JSONObject()
        .put("k", "hello")
        .put("name", myName)
        .put("tel", JSONArray(telemetryNames(app)))
        .put("vids", JSONArray(videos().map { it.first }))

    fun onMessage(app: Context, id: String, o: JSONObject) {
        when (o.optString("k")) {
            "hello" -> sendAll(app.applicationContext, id, o)
            "plan" -> {
                expected.intValue = o.optInt("n")
                waiting += o.optInt("n")
                planGot = true
                maybeDone()
            }
            "meta" -> {
                val pid = o.optLong("pid")
                metas[pid] = o
                if (o.optString("t") == "big") bigPid = pid
                // The file may have arrived before its meta.
                if (pid in complete) handle(app, id, pid)
            }
        }
    }

    private fun telemetryNames(app: Context): List<String> =
        Repo.data.sessions.flatMap { listOf(it.telemetry, it.gpsFile) }
            .filter { it.isNotBlank() && PbxImport.safeName(it) != null }
            .distinct()
            .filter { File(TelemetryStore.dir(app), it).exists() }

    /** This phone's videos: "session|slot" → address. */
    private fun videos(): List<Pair<String, String>> = Repo.data.sessions.flatMap { s ->
        listOf("video" to s.video, "videoFull" to s.videoFull, "videoPhone" to s.videoPhone)
            .filter { it.second.isNotBlank() }
            .map { (slot, v) -> "${s.id}|$slot" to v }
    }

    private fun strings(a: JSONArray?): Set<String> =
        if (a == null) emptySet() else (0 until a.length()).map { a.optString(it) }.toSet()

    /** Answers the peer's hello: plan, data, then what it lacks. */
    private fun sendAll(app: Context, id: String, hello: JSONObject) {
        PitBoxApp.scope.launch(Dispatchers.IO) {
            val dir = File(app.cacheDir, "nearby-out").apply { mkdirs() }
            val data = JSONObject().put("data", PitJson.write(Repo.data))
            if (shareHr) data.put("hr", HrStore.toJson(HrStore.all(app)))
            val dataFile = File(dir, "data-${System.currentTimeMillis()}.json").apply { writeText(data.toString()) }
            val theirTel = strings(hello.optJSONArray("tel"))
            val tel = telemetryNames(app).filter { it !in theirTel }
            val theirVids = strings(hello.optJSONArray("vids"))
            val vids = videos().filter { it.first !in theirVids }.mapNotNull { (key, v) ->
                runCatching { app.contentResolver.openFileDescriptor(Uri.parse(v), "r") }.getOrNull()?.let { key to it }
            }
            withContext(Dispatchers.Main) {
                outTotal.intValue = tel.size + vids.size
                sendJson(app, id, JSONObject().put("k", "plan").put("n", tel.size + vids.size))
                send(app, id, Payload.fromFile(dataFile), JSONObject().put("t", "big").put("name", "data"))
                tel.forEach { n ->
                    send(app, id, Payload.fromFile(File(TelemetryStore.dir(app), n)), JSONObject().put("t", "tel").put("name", n))
                }
                vids.forEach { (key, pfd) ->
                    val (sid, slot) = key.split('|', limit = 2)
                    val s = Repo.session(sid)
                    val shown = s?.let { "${Repo.day(it.dayId)?.track.orEmpty()} #${it.number}".trim() } ?: sid
                    send(app, id, Payload.fromFile(pfd), JSONObject().put("t", "video").put("sid", sid)
                        .put("slot", slot).put("name", shown))
                }
                queued = true
                RunLog.i("synchro directe", "Envoi : données, ${tel.size} fichier(s) de mesures, ${vids.size} vidéo(s)")
                maybeDone()
            }
        }
    }

    /** A meta message, then its file; "big" files are not counted. */
    private fun send(app: Context, id: String, p: Payload, meta: JSONObject) {
        if (meta.optString("t") != "big") outPending += p.id
        sendJson(app, id, meta.put("k", "meta").put("pid", p.id))
        Nearby.getConnectionsClient(app).sendPayload(id, p).addOnFailureListener {
            outPending.remove(p.id)
            RunLog.w("synchro directe", "Un fichier n'est pas parti")
            maybeDone()
        }
    }

    /** A file fully received; waits for its meta if that is still on its way. */
    fun handle(app: Context, id: String, pid: Long) {
        val m = metas[pid] ?: return
        val p = complete.remove(pid) ?: return
        val big = m.optString("t") == "big"
        if (big) applying = true
        metas.remove(pid)
        when (m.optString("t")) {
            "video" -> PitBoxApp.scope.launch(Dispatchers.IO) { HandleVideoBlock(app, p, m).run() }
            "big" -> {
                PitBoxApp.scope.launch(Dispatchers.IO) {
                    val ok = runCatching { applyData(app, p) }
                        .onFailure { RunLog.w("synchro directe", "Données reçues illisibles : ${it.javaClass.simpleName}") }
                        .isSuccess
                    withContext(Dispatchers.Main) {
                        dataGot = true; applying = false
                        if (ok) RunLog.i("synchro directe", "Données de ${peer.value} fusionnées")
                        maybeDone()
                    }
                }
            }
            else -> {
                PitBoxApp.scope.launch(Dispatchers.IO) {
                    val ok = runCatching { storeTelemetry(app, p, m) }.getOrDefault(false)
                    withContext(Dispatchers.Main) {
                        if (ok) got.intValue = got.intValue + 1 else waiting--
                        curName.value = ""
                        maybeDone()
                    }
                }
            }
        }
    }

    private fun readAll(app: Context, p: Payload): ByteArray {
        val f = p.asFile() ?: error("no file")
        return f.asUri()?.let { u -> app.contentResolver.openInputStream(u)?.use { it.readBytes() } }
            ?: f.asJavaFile()!!.readBytes()
    }

    private fun dropCopy(p: Payload) { runCatching { p.asFile()?.asJavaFile()?.delete() } }

    private fun applyData(app: Context, p: Payload) {
        val o = JSONObject(String(readAll(app, p), Charsets.UTF_8))
        dropCopy(p)
        Repo.mergeFromSync(PitJson.read(o.getJSONObject("data")))
        o.optString("hr").takeIf { it.isNotBlank() }?.let { HrStore.mergeIn(app, HrStore.fromJson(it)) }
    }

    private fun storeTelemetry(app: Context, p: Payload, m: JSONObject): Boolean {
        val name = PbxImport.safeName(m.optString("name")) ?: return false
        val out = File(TelemetryStore.dir(app), name)
        if (!out.exists()) out.writeBytes(readAll(app, p))
        dropCopy(p)
        return true
    }

    /** Keeps a received video and points its session at it; waits for the peer's data if the session is not in yet. */
    suspend fun storeVideo(app: Context, p: Payload, m: JSONObject): Boolean {
        val sid = m.optString("sid")
        var n = 0
        while (Repo.session(sid) == null && !dataGot && n++ < 600) delay(100)
        if (Repo.session(sid) == null) return false
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: app.filesDir, "nearby").apply { mkdirs() }
        val slot = m.optString("slot").takeIf { it == "video" || it == "videoFull" || it == "videoPhone" } ?: return false
        val out = File(dir, "$sid-$slot.mp4")
        val f = p.asFile() ?: error("no file")
        (f.asUri()?.let { u -> app.contentResolver.openInputStream(u) } ?: f.asJavaFile()!!.inputStream()).use { i ->
            out.outputStream().use { o -> i.copyTo(o) }
        }
        dropCopy(p)
        val v = Uri.fromFile(out).toString()
        withContext(Dispatchers.Main) {
            Repo.update { d ->
                d.copy(sessions = d.sessions.map {
                    if (it.id != sid) it else when (slot) {
                        "videoFull" -> it.copy(videoFull = v)
                        "videoPhone" -> it.copy(videoPhone = v)
                        else -> it.copy(video = v)
                    }
                })
            }
        }
        return true
    }
}
