/*
 * Receives an MPEG transport stream over UDP on port 8554 on a background thread and passes each
 * datagram to a demuxer. It decodes the access units the demuxer returns with a MediaCodec that
 * renders straight onto the given Surface. start stops any earlier run before it starts a new
 * thread. The decoder is built from the first access unit that yields codec config data. It is
 * torn down on an IllegalStateException and rebuilt in the same way. Only the loop thread writes
 * the status fields, and summary reads them from any thread.
 */
package com.example.pitbox

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer

/**
 * Aperçu de la caméra : écoute le flux UDP de la GoPro (port 8554), le réassemble et le décode
 * avec le MediaCodec Android.
 */
class GoProDecoder {

    /**
     * The loop thread feeds this demuxer, while summary reads its counters and stream map from
     * whichever thread calls it.
     */
    private val dmx = GoProTs.Demux()
    private var thread: Thread? = null
    @Volatile private var running = false
    /**
     * This field is volatile so that stop, on another thread, can close the socket. Closing it
     * makes the pending receive throw, and the loop then exits through its outer catch.
     */
    @Volatile private var sock: DatagramSocket? = null

    // État en lecture seule.
    @Volatile var codecName = ""
        private set
    @Volatile var outSize = ""
        private set
    @Volatile var aus = 0              // unités d'accès reçues
        private set
    @Volatile var frames = 0           // images affichées
        private set
    @Volatile var dropped = 0          // unités jetées
        private set
    @Volatile var waitingKey = true
        private set
    @Volatile var error = ""
        private set

    @Synchronized
    fun start(surface: Surface) {
        // Stopping first means only one loop thread at a time binds port 8554 and owns the
        // demuxer.
        stop()
        running = true
        thread = Thread({ loop(surface) }, "gopro-apercu").apply { start() }
    }

    @Synchronized
    fun stop() {
        running = false
        // Closing the socket ends a blocked receive at once, without waiting for the one-second
        // timeout.
        runCatching { sock?.close() }
        // The wait is capped at 1500 ms. After that the thread reference is dropped even if the
        // loop has not yet finished.
        runCatching { thread?.join(1500) }
        thread = null
    }

    /** Résumé de l'état. */
    fun summary(): String {
        // The map is copied because the loop thread may change it during the copy. If the copy
        // throws, the summary falls back to an empty map and reports no announced stream.
        val streams = runCatching { HashMap(dmx.streams) }.getOrDefault(HashMap())
        val annonce = streams.entries
            .joinToString(", ") { "${GoProTs.typeName(it.value.toInt())} (pid ${it.key})" }
        return "${GoProLive.bytes.get()} octets, ${dmx.datagrams} paquets UDP " +
            "(dernier ${dmx.lastDatagram} octets, TS à l'octet ${dmx.lastOffset}), " +
            "${dmx.packets} paquets TS, sans synchro ${dmx.noSync}, perdus ${dmx.lost} ; " +
            "flux : ${annonce.ifEmpty { "aucun flux annoncé" }} ; " +
            "$aus image(s) reçue(s), " +
            "${if (waitingKey) "en attente d'une image clé, " else ""}" +
            "décodeur ${codecName.ifEmpty { "pas lancé" }}" +
            "${if (outSize.isEmpty()) "" else " $outSize"}, $frames image(s) affichée(s), " +
            "$dropped jetée(s)${if (error.isEmpty()) "" else ", erreur $error"}"
    }

    private fun loop(surface: Surface) {
        var codec: MediaCodec? = null
        var consecErr = 0
        var firstPkt = true
        var lastPtsUs = 0L
        val info = MediaCodec.BufferInfo()
        try {
            val s = DatagramSocket(null).apply {
                reuseAddress = true
                // The one-second timeout lets the loop recheck running at least once a second when
                // no data arrives.
                soTimeout = 1000
                bind(InetSocketAddress(8554))
            }
            sock = s
            val buf = ByteArray(65536)
            val pkt = DatagramPacket(buf, buf.size)
            while (running) {
                try {
                    // receive shrinks pkt.length to the size of the last datagram, so it is reset
                    // before each call to allow a full-size datagram again.
                    pkt.length = buf.size
                    s.receive(pkt)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                GoProLive.bytes.addAndGet(pkt.length.toLong())
                dmx.feed(buf, pkt.length)
                if (firstPkt) {
                    firstPkt = false
                    RunLog.i("gopro", "Aperçu GoPro : premier paquet UDP de ${pkt.length} octets, " +
                        "flux TS à l'octet ${dmx.lastOffset}")
                }
                for (au in dmx.drain()) {
                    aus++
                    if (codec == null) {
                        // Transport stream type 0x24 selects HEVC, and any other video type is
                        // treated as AVC.
                        val isHevc = dmx.videoType == 0x24
                        // Until config data is found, access units are counted in aus but skipped,
                        // and waitingKey stays true.
                        val csd = GoProTs.csd(au.data, isHevc) ?: continue
                        waitingKey = false
                        val mime = if (isHevc) MediaFormat.MIMETYPE_VIDEO_HEVC
                                   else MediaFormat.MIMETYPE_VIDEO_AVC
                        // The 1280×720 size is only nominal. The real size is read from the output
                        // format when the decoder reports it.
                        val fmt = MediaFormat.createVideoFormat(mime, 1280, 720)
                        csd.forEachIndexed { i, c -> fmt.setByteBuffer("csd-$i", ByteBuffer.wrap(c)) }
                        if (Build.VERSION.SDK_INT >= 30) {
                            fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                        }
                        val c = MediaCodec.createDecoderByType(mime)
                        codec = c
                        try {
                            // A decoder may reject the low-latency key. In that case reset puts it
                            // back in its initial state so it can be configured again without that
                            // key.
                            c.configure(fmt, surface, null, 0)
                        } catch (e: Exception) {
                            RunLog.d("gopro", "Aperçu GoPro : réglage faible retard refusé " +
                                "(${e.javaClass.simpleName})")
                            c.reset()
                            fmt.removeKey(MediaFormat.KEY_LOW_LATENCY)
                            c.configure(fmt, surface, null, 0)
                        }
                        c.start()
                        codecName = c.name
                        RunLog.i("gopro", "Aperçu GoPro : flux ${GoProTs.typeName(dmx.videoType)} " +
                            "trouvé, décodeur $codecName lancé")
                    }
                    val c = codec ?: continue
                    try {
                        // Waits up to 20 ms for a free input slot. If none is free, the access
                        // unit is dropped instead of blocking reception.
                        val idx = c.dequeueInputBuffer(20_000)
                        if (idx < 0) {
                            dropped++
                            continue
                        }
                        val ib = c.getInputBuffer(idx)
                        if (ib == null || ib.capacity() < au.data.size) {
                            // Queuing an empty buffer hands the slot back to the codec without
                            // sending data.
                            c.queueInputBuffer(idx, 0, 0, 0, 0)
                            dropped++
                            continue
                        }
                        ib.clear()
                        ib.put(au.data)
                        // PTS values are 90 kHz ticks, so multiplying by 100/9 gives microseconds:
                        // 900000 ticks becomes 10,000,000 µs. A negative PTS is replaced by the
                        // previous value plus 33,333 µs, about one frame at 30 fps.
                        val ptsUs = if (au.pts >= 0) au.pts * 100 / 9 else lastPtsUs + 33_333
                        lastPtsUs = ptsUs
                        c.queueInputBuffer(idx, 0, au.data.size, ptsUs, 0)

                        while (true) {
                            // A zero timeout drains every output buffer that is ready, then
                            // returns to reception.
                            val o = c.dequeueOutputBuffer(info, 0)
                            if (o >= 0) {
                                c.releaseOutputBuffer(o, true) // affiche directement sur la surface
                                consecErr = 0
                                if (frames++ == 0) {
                                    RunLog.i("gopro", "Aperçu GoPro : première image affichée")
                                }
                            } else if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                val f = c.outputFormat
                                outSize = "${f.getInteger(MediaFormat.KEY_WIDTH)}" +
                                    "×${f.getInteger(MediaFormat.KEY_HEIGHT)}"
                                RunLog.d("gopro", "Aperçu GoPro : images de $outSize")
                            } else break
                        }
                    } catch (e: IllegalStateException) {
                        error = "${e.javaClass.simpleName} ${e.message ?: ""}"
                        RunLog.w("gopro", "Aperçu GoPro : décodeur en erreur $error")
                        runCatching { c.stop() }
                        runCatching { c.release() }
                        // With codec null, the next access unit goes back through the config-data
                        // path, so decoding restarts from a unit that carries it.
                        codec = null
                        waitingKey = true
                        // The counter is reset on each displayed frame, so the fourth consecutive
                        // decoder error stops the preview. The break leaves only the drain loop; the outer loop
                        // then sees running false.
                        if (++consecErr > 3) {
                            running = false
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // When stop closed the socket, running is already false, so the resulting exception is
            // not recorded as an error.
            if (running) {
                error = "${e.javaClass.simpleName} ${e.message ?: ""}"
                RunLog.w("gopro", "Aperçu GoPro : réception arrêtée, $error")
            }
        } finally {
            // The codec and socket are released here whether the loop ended normally, by error or
            // by stop.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { sock?.close() }
            sock = null
        }
    }
}
