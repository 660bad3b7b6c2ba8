// Stand-in for the Play services Nearby library (com.google.android.gms:play-services-nearby), which no registry
// serves here. Only the members that PitBox calls, written for this project: every client of one process shares
// one "air" (LocalAir), so two clients find each other by service id, connect once both accept, and pass BYTES,
// FILE and STREAM payloads with transfer updates. Callbacks run on the main thread.
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

interface ConnectionsClient {
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void>
    fun stopAdvertising()
    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void>
    fun stopDiscovery()
    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void>
    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void>
    fun rejectConnection(endpointId: String): Task<Void>
    fun sendPayload(endpointId: String, payload: Payload): Task<Void>
    fun disconnectFromEndpoint(endpointId: String)
    fun stopAllEndpoints()
}

/** The shared medium: the clients of this process, keyed by their application context. */
internal object LocalAir {
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val clients = LinkedHashMap<Context, LocalClient>()

    @Synchronized
    fun client(ctx: Context): LocalClient = clients.getOrPut(ctx) { LocalClient(ctx, newId()) }

    @Synchronized
    fun others(me: LocalClient): List<LocalClient> = clients.values.filter { it !== me }

    @Synchronized
    fun byId(id: String): LocalClient? = clients.values.firstOrNull { it.endpointId == id }

    fun post(block: () -> Unit) { main.post(block) }

    private fun newId(): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var id: String
        do { id = (1..4).map { abc.random() }.joinToString("") } while (clients.values.any { it.endpointId == id })
        return id
    }
}

internal class LocalClient(private val ctx: Context, val endpointId: String) : ConnectionsClient {

    private class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)
    private class Link(val other: LocalClient, val lifecycle: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
        var accepted = false
        var connected = false
    }

    private var advert: Advert? = null
    private var discovery: Pair<String, EndpointDiscoveryCallback>? = null
    private val links = LinkedHashMap<String, Link>()

    /**
     * Every call here answers with an already completed Task, while the real client's tasks
     * complete asynchronously.
     */
    private fun ok(): Task<Void> = Tasks.forResult<Void>(null)
    private fun fail(code: Int): Task<Void> = Tasks.forException(ApiException(Status(code)))

    /**
     * options is ignored here. The real library also requires advertiser and discoverer to use the
     * same strategy, but this stub matches on service id alone and only among clients of one
     * process.
     */
    override fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback,
                                  options: AdvertisingOptions): Task<Void> {
        synchronized(LocalAir) {
            if (advert != null) return fail(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
            advert = Advert(name, serviceId, callback)
            for (o in LocalAir.others(this)) o.seen(this, name, serviceId)
        }
        return ok()
    }

    override fun stopAdvertising() {
        synchronized(LocalAir) {
            val a = advert ?: return
            advert = null
            for (o in LocalAir.others(this)) o.lost(this, a.serviceId)
        }
    }

    override fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback,
                                options: DiscoveryOptions): Task<Void> {
        synchronized(LocalAir) {
            if (discovery != null) return fail(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
            discovery = serviceId to callback
            for (o in LocalAir.others(this)) o.advert?.let { seen(o, it.name, it.serviceId) }
        }
        return ok()
    }

    override fun stopDiscovery() { synchronized(LocalAir) { discovery = null } }

    /** Another client advertises: tell our discovery callback if it looks for that service. */
    private fun seen(o: LocalClient, name: String, serviceId: String) {
        val (sid, cb) = discovery ?: return
        if (sid == serviceId) LocalAir.post { cb.onEndpointFound(o.endpointId, DiscoveredEndpointInfo(serviceId, name)) }
    }

    private fun lost(o: LocalClient, serviceId: String) {
        val (sid, cb) = discovery ?: return
        if (sid == serviceId) LocalAir.post { cb.onEndpointLost(o.endpointId) }
    }

    override fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        synchronized(LocalAir) {
            val o = LocalAir.byId(endpointId)
            val a = o?.advert ?: return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
            if (endpointId in links) return fail(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
            links[endpointId] = Link(o, callback)
            o.links[this.endpointId] = Link(this, a.callback)
            // The same digits on both sides, as the real library shows for a manual check.
            val digits = ((this.endpointId + endpointId).sorted().hashCode() and 0x7fff).toString().padStart(4, '0').take(4)
            LocalAir.post {
                callback.onConnectionInitiated(endpointId, ConnectionInfo(a.name, digits, false))
                a.callback.onConnectionInitiated(this.endpointId, ConnectionInfo(name, digits, true))
            }
        }
        return ok()
    }

    private fun String.sorted() = toCharArray().sorted().joinToString("")

    override fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> {
        synchronized(LocalAir) {
            val l = links[endpointId] ?: return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
            l.payloads = callback
            l.accepted = true
            val back = l.other.links[this.endpointId] ?: return ok()
            if (back.accepted && !l.connected) {
                l.connected = true; back.connected = true
                val yes = ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK))
                LocalAir.post {
                    l.lifecycle.onConnectionResult(endpointId, yes)
                    back.lifecycle.onConnectionResult(this.endpointId, yes)
                }
            }
        }
        return ok()
    }

    override fun rejectConnection(endpointId: String): Task<Void> {
        synchronized(LocalAir) {
            val l = links.remove(endpointId) ?: return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
            val back = l.other.links.remove(this.endpointId)
            val no = ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED))
            LocalAir.post {
                l.lifecycle.onConnectionResult(endpointId, no)
                back?.lifecycle?.onConnectionResult(this.endpointId, no)
            }
        }
        return ok()
    }

    override fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val l: Link
        val back: Link
        synchronized(LocalAir) {
            l = links[endpointId]?.takeIf { it.connected }
                ?: return fail(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT)
            back = l.other.links[this.endpointId] ?: return fail(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT)
        }
        val me = this.endpointId
        LocalAir.post {
            val mine = l.payloads
            val theirs = back.payloads
            // The receiving side gets its own copy: bytes as they are, a file copied into its cache, a stream read
            // through.
            val copy = runCatching { l.other.receive(payload) }.getOrNull()
            if (copy == null || theirs == null) {
                mine?.onPayloadTransferUpdate(endpointId,
                    PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.FAILURE, 0, 0))
                return@post
            }
            val (p, size) = copy
            theirs.onPayloadReceived(me, p)
            // Progress is fixed here: for FILE and STREAM, one IN_PROGRESS update at half the size
            // and then SUCCESS, all in one posted block after onPayloadReceived. The real library
            // reports progress as the bytes actually move.
            if (p.type != Payload.Type.BYTES && size > 0) {
                val half = PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.IN_PROGRESS, size, size / 2)
                mine?.onPayloadTransferUpdate(endpointId, half)
                theirs.onPayloadTransferUpdate(me, half)
            }
            val done = PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.SUCCESS, size, size)
            mine?.onPayloadTransferUpdate(endpointId, done)
            theirs.onPayloadTransferUpdate(me, done)
        }
        return ok()
    }

    /** This client's copy of a payload sent to it, with its size in bytes. */
    private fun receive(p: Payload): Pair<Payload, Long> = when (p.type) {
        Payload.Type.BYTES -> Payload.received(p.id, p.type, p.asBytes(), null, null) to (p.asBytes()?.size?.toLong() ?: 0L)
        Payload.Type.FILE -> {
            val f = p.asFile()!!
            val dir = File(ctx.cacheDir, "nearby").apply { mkdirs() }
            val out = File(dir, "payload-${p.id}")
            val input = f.asJavaFile()?.let { FileInputStream(it) }
                ?: ParcelFileDescriptor.AutoCloseInputStream(f.asParcelFileDescriptor())
            input.use { i -> out.outputStream().use { o -> i.copyTo(o) } }
            Payload.received(p.id, p.type, null, out, null) to out.length()
        }
        else -> {
            // A STREAM payload is read to its end before delivery and handed over as an in-memory
            // copy, so the receiver gets it only after the sender's stream ends. The real library
            // passes the stream on as data arrives.
            val bytes = p.asStream()!!.asInputStream().use { it.readBytes() }
            Payload.received(p.id, p.type, null, null, ByteArrayInputStream(bytes)) to bytes.size.toLong()
        }
    }

    override fun disconnectFromEndpoint(endpointId: String) {
        synchronized(LocalAir) {
            val l = links.remove(endpointId) ?: return
            val back = l.other.links.remove(this.endpointId)
            // Both ends hear of it in the stand-in, so each can close its session.
            LocalAir.post {
                if (l.connected) l.lifecycle.onDisconnected(endpointId)
                if (back?.connected == true) back.lifecycle.onDisconnected(this.endpointId)
            }
        }
    }

    override fun stopAllEndpoints() {
        stopAdvertising()
        stopDiscovery()
        synchronized(LocalAir) { links.keys.toList() }.forEach { disconnectFromEndpoint(it) }
    }
}
