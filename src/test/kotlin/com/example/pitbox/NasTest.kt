package com.example.pitbox

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.address.NasAddress
import ch.quavivia.nassync.backup.BackupInfo
import ch.quavivia.nassync.backup.PassphraseRequiredException
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasException
import ch.quavivia.nassync.net.NasResult
import ch.quavivia.nassync.providers.Provider
import ch.quavivia.nassync.providers.Providers
import ch.quavivia.nassync.settings.OnlineService
import ch.quavivia.nassync.tech.DeviceEntry
import ch.quavivia.nassync.tech.DeviceRegistry
import ch.quavivia.nassync.status.Problem
import ch.quavivia.nassync.ui.ConnectionTest
import ch.quavivia.nassync.ui.ExportBackupAction
import ch.quavivia.nassync.ui.ImportBackupAction
import ch.quavivia.nassync.ui.importBytesFlagged
import ch.quavivia.nassync.work.Gate
import ch.quavivia.nassync.work.GateResult
import ch.quavivia.nassync.ui.FormatState
import ch.quavivia.nassync.ui.Msg
import ch.quavivia.nassync.ui.loadBackupList
import ch.quavivia.nassync.ui.loadFormatAndDevices
import ch.quavivia.nassync.ui.previewBackup
import ch.quavivia.nassync.ui.runConnectionTest
import java.io.File
import java.util.Properties
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The NAS jobs against the WebDAV server of the run (stubs/webdav/start.sh, found through
 * target/webdav/webdav.properties), through the module as PitBoxApp installs it (Nas.install).
 */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NasTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val dav = Properties().apply { File("target/webdav/webdav.properties").inputStream().use { load(it) } }
    private val user get() = dav.getProperty("user")
    private val pass get() = dav.getProperty("pass")
    private fun address(https: Boolean) = NasAddress(dav.getProperty("host"), https = https,
        port = dav.getProperty(if (https) "https_port" else "http_port").toInt(), customPort = true)

    // The server as the tests prepare it (what another device left there), over plain HTTP.
    private val http = OkHttpClient()
    private fun server(method: String, path: String, body: String? = null) {
        val req = Request.Builder().url(dav.getProperty("url") + "/" + path)
            .header("Authorization", Credentials.basic(user, pass))
            .method(method, body?.toRequestBody()).build()
        http.newCall(req).execute().use { assertTrue("$method $path: ${it.code}", it.code in 200..299) }
    }
    private fun serverText(path: String): String? = http.newCall(Request.Builder().url(dav.getProperty("url") + "/" + path)
        .header("Authorization", Credentials.basic(user, pass)).build()).execute().use { if (it.isSuccessful) it.body?.string() else null }

    /** A fresh account folder on the server, one path segment (the module's own folder split is a hidden literal). */
    private fun folder(vararg sub: String): String {
        val f = "nas-" + System.nanoTime()
        server("MKCOL", f)
        sub.fold(f) { p, s -> "$p/$s".also { server("MKCOL", it) } }
        return f
    }

    /** The NAS as the NAS card saves it: address, folder, account, password in the Keystore. */
    private fun configure(f: String, https: Boolean = false) {
        Nas.store.save(Nas.store.settings().copy(a1 = address(https), folder = f, user = user))
        assertTrue(Nas.store.setPass(pass))
    }

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // On Wi-Fi, so that the default sync level lets the pass go.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test fun saveAndTestOverHttpsTrustsTheCertificateOnFirstUse() = runBlocking {
        val f = folder()
        configure(f, https = true)
        val msgs = mutableStateListOf<Msg>()
        val cert = mutableStateOf<NasResult.CertUnknown?>(null)
        suspend fun test() {
            msgs.clear()
            runConnectionTest(msgs, Nas.store, PitBoxHost, mutableStateOf(false), mutableStateOf(NasAddress()),
                mutableStateOf(true), cert, mutableStateOf(f))
        }
        test()
        assertEquals(R.string.ns_t_cert_new, msgs.last().res)
        // The certificate box's approval, then the same test passes on the pin.
        val c = cert.value!!
        Nas.store.update { it.copy(pins = it.pins + (c.url to c.spki)) }
        test()
        assertEquals(R.string.ns_t_login_ok, msgs.last().res)
        assertTrue(Nas.store.settings().pins.isNotEmpty())
        // A wrong password is refused by the server.
        Nas.store.setPass("wrong")
        test()
        assertEquals(R.string.ns_t_auth, msgs.last().res)
    }

    @Test fun onlineServiceOtherIsTestedWithItsOwnPin() {
        val f = folder()
        val s1 = OnlineService("s1", Provider.OTHER, other = dav.getProperty("https_url"), user = user, folder = f)
        Nas.store.update { it.copy(useOnline = true, services = listOf(s1)) }
        assertTrue(Nas.store.setServicePass("s1", pass))
        // The online card's test: first the unknown certificate, pinned on the service, then the login.
        fun test() = ConnectionTest.run(Nas.store.serviceConfig(Nas.store.settings().services.single()),
            listOf(R.string.ns_on_address), Providers.skipProbe(Provider.OTHER))
        val c = test().unknownCert!!
        Nas.store.update { it.copy(services = listOf(s1.copy(pin = c.spki))) }
        val out = test()
        assertTrue(out.ok)
        Nas.store.confirmPins(out.pins, "s1")
        assertEquals(listOf(dav.getProperty("https_url")), Prefs.cloudServices().map { it.davUrl() })
    }

    @Test fun syncNowRunsTheWorkerAgainstTheNas() {
        val f = folder()
        configure(f)
        Nas.store.putLong("contact_at", 0L)
        // The state card's "sync now" → ManualSync → Triggers → WorkManager → SyncWorker → SyncEngine.
        PitBoxHost.syncNow()
        val wm = WorkManager.getInstance(app)
        val id = wm.getWorkInfosForUniqueWork("nassync_now").get().single().id
        // What the system's job scheduler does once the network constraint holds (as work-testing's driver does).
        val wmi = WorkManagerImpl.getInstance(app)
        wmi.workTaskExecutor.executeOnTaskThread { wmi.processor.startWork(StartStopToken(WorkGenerationalId(id.toString(), 0))) }
        var done = false
        var last = ""
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = wm.getWorkInfoById(id).get()!!
            last = info.toString()
            if (info.state.isFinished) { done = true; break }
            Thread.sleep(100)
        }
        assertTrue("sync work not finished: $last", done)
        // The engine reached the NAS (Gate.onContact) and the fresh install's folder was settled
        // (layout asked under the module's name for the NAS account).
        assertTrue(Nas.store.long("contact_at") > 0L)
        assertEquals("/$f/$user/", Nas.store.str("layout_ok_"))
    }

    @Test fun autoRulesHoldTheSyncAndTheNotice() {
        val now = java.util.Calendar.getInstance().let { it.get(java.util.Calendar.HOUR_OF_DAY) * 60 + it.get(java.util.Calendar.MINUTE) }
        Nas.store.update { it.copy(chargingOnly = true, quietOn = true, quietFrom = (now + 1439) % 1440, quietTo = (now + 2) % 1440) }
        // Charging only: an automatic pass waits for the plug, a manual one goes.
        assertTrue(Gate.check(app, Nas.store, manual = false) is GateResult.Later)
        assertEquals(GateResult.Go, Gate.check(app, Nas.store, manual = true))
        // Quiet hours: the notice is kept aside, then posted; tapping it opens the app on the sync.
        Nas.clearProblem()
        Nas.notifyFor(Problem.AUTH)
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        assertEquals(0, nm.allNotifications.size)
        Nas.store.update { it.copy(quietOn = false) }
        Nas.flushPending()
        val tap = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        assertEquals("sync", tap.getStringExtra(Nas.EXTRA_OPEN))
    }

    @Test fun backupsAreListedPreviewedExportedAndRestored() = runBlocking {
        val f = folder("_Backups")
        configure(f)
        val car = Car(name = "Clio sauvegardée")
        Repo.saveCar(car)
        // A backup that another device saved, and an encrypted one.
        server("PUT", "$f/_Backups/2026-01-02_030405_Autre.json", String(PitBoxHost.exportData()))
        server("PUT", "$f/_Backups/2026-01-03_030405_Autre.json",
            """{"app":"pitbox-encrypted","version":1,"iterations":1,"salt":"AA==","iv":"AA==","data":"AA=="}""")
        val list = mutableStateOf<List<BackupInfo>?>(null)
        loadBackupList(list)
        assertEquals(listOf("2026-01-03_030405_Autre.json", "2026-01-02_030405_Autre.json"), list.value!!.map { it.name })
        val chosen = mutableStateOf<Pair<BackupInfo, List<String>>?>(null)
        previewBackup(list.value!![1], PitBoxHost, chosen)
        assertTrue(chosen.value!!.second.single().isNotEmpty())
        // Without a passphrase the encrypted one is not opened.
        assertTrue(runCatching { previewBackup(list.value!![0], PitBoxHost, chosen) }.exceptionOrNull() is PassphraseRequiredException)
        // Export to a file the document picker gave, then import it back in place of the data.
        val uri = Uri.parse("content://documents/pitbox-export.json")
        val file = java.io.ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, file)
        assertEquals(R.string.ns_bk_exported, ExportBackupAction(PitBoxHost, Nas.store, app, uri)().res)
        shadowOf(app.contentResolver).registerInputStream(uri, file.toByteArray().inputStream())
        Repo.deleteCar(car.id)
        val read = mutableStateOf<ByteArray?>(null)
        ImportBackupAction(app, uri, read)()
        assertEquals(R.string.ns_bk_imported, importBytesFlagged(PitBoxHost, read.value!!).res)
        assertTrue(Repo.data.cars.any { it.id == car.id })
    }

    @Test fun nameTakenThenResumedHereRegistersTheDevice() {
        val f = folder("_System", "devices")
        configure(f)
        Nas.store.firstSendAt = 1L // a device that has sent before: its folder is settled
        val name = Prefs.deviceName
        val path = DeviceRegistry.path(listOf(f), user, name).joinToString("/")
        // The name is held by another installation, active now.
        server("PUT", path, DeviceEntry(name, user, install = "other0install",
            leaseAt = System.currentTimeMillis()).toJson())
        Thread.sleep(1100) // Apache gives a weak ETag (no If-Match) to a file changed within the second
        val nas = NasClient(Prefs.nasConfig()).also { assertEquals(NasResult.Ok, it.connect()) }
        val taken = runCatching { SyncEngine.checkFormat(nas, f) }.exceptionOrNull()
        assertEquals(-7, ((taken as NasException).result as NasResult.Failed).code)
        assertEquals(name, Nas.nameTaken()!!.optString("name"))
        // NameTakenCard's "resume here": the next registration takes the name over.
        Nas.resumeNameHere()
        SyncEngine.checkFormat(nas, f)
        assertEquals(Nas.getInstallId(), DeviceEntry.parse(serverText(path))!!.install)
        // The devices card reads it back from the registry.
        val state = mutableStateOf<FormatState>(FormatState.Missing)
        val devices = mutableStateOf<List<DeviceEntry>>(emptyList())
        Nas.store.save(Nas.store.settings().copy(folder = f))
        runBlocking { loadFormatAndDevices(state, devices) }
        assertTrue(devices.value.any { it.name == name && it.install == Nas.getInstallId() })
    }

    @Test fun theWizardShowsTheNasStep() {
        ActivityScenario.launch(MainActivity::class.java).use {
            repeat(2) { rule.onNodeWithText(app.getString(R.string.common_next)).performClick() }
            rule.waitForIdle()
            assertTrue(rule.onAllNodesWithText(app.getString(R.string.ns_nas)).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
