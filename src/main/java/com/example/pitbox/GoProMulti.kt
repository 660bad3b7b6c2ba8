/*
 * Manages extra GoPro cameras over Bluetooth LE alongside the primary camera held by GoProBle.
 * Each extra address gets its own GATT connection that mirrors shutter commands, and its status is
 * published in an observable map. A connection runs connect, then service discovery, then enabling
 * notifications on the response characteristic, sending the local time and starting a one-minute
 * keep-alive. Writes go through a per-link queue that sends one at a time and releases the next
 * from the write callbacks. After a session, fetchExtras points the single GoProBle connection at
 * each extra in turn to download its video, then reconnects the primary.
 */
package com.example.pitbox

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateMapOf
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * GoPro supplémentaires : chaque « GoPro d'appoint » a sa propre connexion et reçoit les MÊMES
 * commandes que la principale (obturos synchronisées, chaque caméra applique son préréglage).
 */
object GoProMulti {
    /**
     * Keyed by address; every path that removes an entry here also removes its entry in extras.
     */
    private val links = HashMap<String, Link>()
    /** Adresse → état de connexion ("connected" / "connecting" / ""). */
    val extras = mutableStateMapOf<String, String>()

    fun connectExtra(ctx: Context, address: String) {
        // The primary and already-linked addresses are skipped, so a repeated call never opens a
        // second connection. The link is stored even when connect returns early because the
        // adapter or device is unavailable.
        if (address == Prefs.goproAddress || links.containsKey(address)) return
        val link = Link(address)
        link.connect(ctx)
        links[address] = link
    }

    fun disconnectAll() {
        links.values.forEach { it.disconnect() }
        links.clear()
        extras.clear()
    }

    fun shutter(on: Boolean) { links.values.forEach { it.shutter(on) } }
    /**
     * Entries that are "connecting" or blank are left out.
     */
    fun connectedAddresses(): List<String> = extras.filterValues { it == "connected" }.keys.toList()

    /** Coupe les GoPro d'appoint absentes de [addresses]. Renvoie leurs adresses. */
    fun keepOnly(addresses: List<String>): List<String> {
        // Example: links {A, B} and addresses [B, C] give stale [A]. C is not connected here.
        val stale = links.keys.filter { it !in addresses }
        stale.forEach {
            links.remove(it)?.disconnect()
            extras.remove(it)
        }
        return stale
    }

    /** Récupère les vidéos des AUTRES GoPro (chacune via une connexion dédiée). */
    suspend fun fetchExtras(ctx: Context, sessionId: String) {
        // A snapshot is taken because the loop removes entries from links while it iterates.
        val others = links.keys.toList()
        if (others.isEmpty()) return
        // Saved before the loop so it can be written back and reconnected at the end.
        val primary = Prefs.goproAddress
        for (a in others) {
            val cam = GoProKnown.list.find { it.address == a }
            var name = cam?.name
            // An unknown or blank name falls back to "GoPro", which becomes the label stored with
            // the video.
            if (name.isNullOrBlank()) name = "GoPro"
            // Connexion dédiée à cette caméra (on libère d'abord son lien d'appoint et la principale).
            links.remove(a)?.disconnect()
            extras.remove(a)
            // The primary connection is dropped, then there is a 1.5 s pause before connecting to
            // the extra.
            GoProBle.disconnect(); kotlinx.coroutines.delay(1500)
            GoProBle.connect(ctx, a)
            // Polls every 300 ms for up to 25 s. On timeout the block returns null, so the state
            // is checked again below.
            kotlinx.coroutines.withTimeoutOrNull(25000) {
                while (GoProBle.state.value != "connected") kotlinx.coroutines.delay(300)
            }
            if (GoProBle.state.value != "connected") {
                RunLog.w("gopro", "Autre GoPro (${name}) injoignable : vidéo pas récupérée")
                continue
            }
            // If the session is gone, break leaves the loop for every remaining camera but still
            // reaches the primary reconnection.
            val s = Repo.data.sessions.find { it.id == sessionId } ?: break
            val url = GoProMedia.fetch(ctx, s, false)
            if (url != null) {
                // The session is re-read after the fetch so the copy saved is the latest one, with
                // this camera's URL added under its name and recording start time.
                Repo.data.sessions.find { it.id == sessionId }?.let {
                    Repo.saveSession(it.copy(videoMore = MoreVideos.add(
                        it.videoMore, name, url.toString(), GoProMedia.lastStartMs.value)))
                }
                RunLog.i("gopro", "Vidéo de l'autre GoPro (${name}) rangée dans la session ${s.number}")
            }
        }
        // Reconnexion à la GoPro principale.
        GoProBle.disconnect()
        // Cameras fetched above were removed from links and stay disconnected until connectExtra
        // is called again.
        Prefs.goproAddress = primary
        if (primary.isNotEmpty()) {
            kotlinx.coroutines.delay(1500)
            GoProBle.connect(ctx, primary)
            Prefs.goproAddress = primary
        }
    }

    /** Une connexion BLE vers une GoPro d'appoint. */
    private class Link(val address: String) {
        private var gatt: BluetoothGatt? = null
        private var keep: kotlinx.coroutines.Job? = null
        /**
         * Parallel queues kept the same length under synchronized(queue); entry i of each forms
         * one write.
         */
        private val queue = ArrayDeque<ByteArray>()
        private val queueUuid = ArrayDeque<UUID>()
        /**
         * True while a GATT write is in flight, since Android allows one outstanding GATT
         * operation per connection.
         */
        @Volatile
        private var busy = false
        val CMD = gp("0072")
        val SET = gp("0074")
        private val CMD_RSP = gp("0073")
        /**
         * Standard Client Characteristic Configuration descriptor, written to enable
         * notifications.
         */
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** UUID GoPro construit à partir de son numéro court. */
        private fun gp(n: String): UUID = UUID.fromString("b5f9" + n + "-aa8d-11e3-9046-0002a5d5c51b")

        fun connect(ctx: Context) {
            val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter ?: return
            val device = adapter.getRemoteDevice(address) ?: return
            extras[address] = "connecting"
            // autoConnect is false, so this is a direct one-shot connection attempt.
            gatt = device.connectGatt(ctx.applicationContext, false, object : BluetoothGattCallback() {
                @SuppressLint("MissingPermission")
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            // The link stays in links, so connectExtra will not reconnect this
                            // address until the link is removed.
                            extras[address] = ""
                            keep?.cancel()
                        }
                    }
                }
                @SuppressLint("MissingPermission")
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                    // The discovery status is not checked.
                    extras[address] = "connected"
                    RunLog.i("gopro", "Autre GoPro connectée")
                    GoProKnown.remember(address, runCatching { g.device.name }.getOrNull() ?: "")
                    // The empty payload is never written; next() turns a CMD_RSP entry into
                    // enabling notifications. Queuing it first means replies to the commands below
                    // can arrive.
                    send(CMD_RSP, ByteArray(0))   // réponses aux commandes
                    send(CMD, GoProProto.localDateTime(java.time.ZonedDateTime.now()))
                    // Sends a keep-alive on SET every 60 s until cancelled by disconnect or a
                    // disconnection.
                    keep = PitBoxApp.scope.launch {
                        while (isActive) { delay(60_000); send(SET, GoProProto.keepAlive()) }
                    }
                }
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    // Any completion, whatever its status, frees the queue for the next write.
                    busy = false; next()
                }
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                    busy = false; next()
                }
                // Android 13+ callback with the value; the deprecated variant below reads it from
                // the characteristic.
                override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = onRsp(value)
                @Deprecated("Android 12 et avant")
                override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                    @Suppress("DEPRECATION") c.value?.let { onRsp(it) }
                }
            })
        }

        private fun onRsp(v: ByteArray) {
            // Comparing with false ignores a null result, so only an explicit failure reports a
            // missing preset.
            if (GoProProto.commandOk(v, 64) == false) {
                GoProBle.presetMissing(GoProPresets.chosen(address)?.second ?: "", GoProKnown.label(address))
                RunLog.w("gopro", "Autre GoPro : préréglage introuvable, vidéo avec le préréglage actuel")
            }
        }

        /** Obturo de cette GoPro : recharge SON préréglage choisi puis déclenche. */
        fun shutter(on: Boolean) {
            // Stopping is sent at once, without any preset reload.
            if (!on) { send(CMD, GoProProto.shutter(false)); return }
            val chosen = GoProPresets.chosen(address)
            // send only queues the write, so the delays space the commands out. The sequence is
            // group load, 700 ms, then the preset and 900 ms if one is chosen, then the shutter.
            send(CMD, GoProProto.loadGroup(1000))
            PitBoxApp.scope.launch {
                delay(700)
                if (chosen != null) {
                    send(CMD, GoProProto.loadPreset(chosen.first))
                    RunLog.i("gopro", "Autre GoPro : chargement du préréglage « ${chosen.second} »")
                    delay(900)
                }
                send(CMD, GoProProto.shutter(true))
            }
        }

        /**
         * next() does nothing if a write is already in flight; the write callback resumes it.
         */
        fun send(uuid: UUID, bytes: ByteArray) { synchronized(queue) { queue.addLast(bytes); queueUuid.addLast(uuid) }; next() }

        @SuppressLint("MissingPermission")
        private fun next() {
            // Before gatt is assigned, queued entries wait for a later send or callback.
            val g = gatt ?: return
            val uuid: UUID; val data: ByteArray
            synchronized(queue) {
                if (busy || queue.isEmpty()) return
                // busy is set under the lock so two threads cannot dequeue at once.
                busy = true; uuid = queueUuid.removeFirst(); data = queue.removeFirst()
            }
            // If the characteristic is absent, the entry is dropped and the queue moves on.
            val ch = g.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: run { busy = false; next(); return }
            if (uuid == CMD_RSP) {
                val d = ch.getDescriptor(CCC) ?: run { busy = false; next(); return }
                val r = runCatching {
                    g.setCharacteristicNotification(ch, true)
                    if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    else { @Suppress("DEPRECATION") d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) }
                }.getOrNull()
                // writeDescriptor returns a Boolean before API 33 and a status code from 33, so
                // both success forms are accepted. An exception yields null and counts as failure.
                if (r != true && r != BluetoothStatusCodes.SUCCESS) { busy = false; next() }
            } else {
                val r = runCatching {
                    if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    else { @Suppress("DEPRECATION") ch.value = data; @Suppress("DEPRECATION") g.writeCharacteristic(ch) }
                }.getOrNull()
                val ok = r == true || r == BluetoothStatusCodes.SUCCESS
                // On a failed write, busy is cleared so a later send can start the next entry.
                if (!ok) busy = false
            }
        }

        @SuppressLint("MissingPermission")
        fun disconnect() {
            // The keep-alive is stopped first. Exceptions from disconnect or close are ignored.
            keep?.cancel()
            runCatching { gatt?.disconnect(); gatt?.close() }
            gatt = null
            // The entry is blanked rather than removed; callers remove it themselves.
            extras[address] = ""
        }
    }
}
