/*
 * Demultiplexes an MPEG transport stream that arrives in datagram-sized chunks and turns its first
 * H.264 or H.265 stream into timestamped access units. Demux.feed aligns each chunk with
 * syncOffset, cuts it into 188-byte packets and sends each packet by PID to the PAT, PMT or video
 * parser. The PMT is only parsed once the PAT has given its PID, and video only once the PMT has
 * chosen a stream. An access unit is only emitted when the next PES start arrives, and drain hands
 * the queued ones over. nals and csd then scan an access unit's Annex B bytes for codec
 * configuration.
 */
package com.example.pitbox

import java.io.ByteArrayOutputStream
import kotlin.math.min

/**
 * Demultiplexeur MPEG-TS minimal: lit les tables PAT/PMT pour trouver le PID video
 * (H.264 ou H.265), puis reassemble les PES video en unites d'acces horodatees.
 */
object GoProTs {
    const val TS = 188

    class Au(val data: ByteArray, val pts: Long)

    private val SC = byteArrayOf(0, 0, 0, 1)
    const val AVC = 0x1B
    const val HEVC = 0x24

    /** Offset du premier octet 0x47 de debut de paquet,
     *  -1 si absent: on n'improvise pas de resynchronisation au milieu du flux. */
    fun syncOffset(b: ByteArray, len: Int): Int {
        // Only the first 188 bytes are searched. A 0x47 is accepted if the byte one packet later
        // is also 0x47, or if that byte lies past the buffer. Example: len 1316 with b[0] and
        // b[188] both 0x47 gives 0.
        val max = minOf(TS, len)
        for (o in 0 until max) {
            if (b[o] != 0x47.toByte()) continue
            if (o + TS >= len || b[o + TS] == 0x47.toByte()) return o
        }
        return -1
    }

    /** (type, debut, fin) de chaque NAL au format Annex B. */
    fun nals(d: ByteArray, hevc: Boolean): List<Triple<Int, Int, Int>> {
        val pos = mutableListOf<Int>()
        var i = 0
        // Each position recorded is the first byte after a 00 00 01 prefix. With a four-byte start
        // code, the extra zero ends up at the tail of the previous NAL.
        while (i + 3 <= d.size) {
            if (d[i] == 0.toByte() && d[i + 1] == 0.toByte() && d[i + 2] == 1.toByte()) {
                pos.add(i + 3); i += 3
            } else i++
        }
        return pos.mapIndexed { k, p ->
            var e = if (k + 1 < pos.size) pos[k + 1] - 3 else d.size
            // Trims trailing zero bytes so the leading zero of a four-byte start code is not
            // counted in the previous NAL.
            while (e > p && d[e - 1] == 0.toByte()) e--
            val t = if (p >= d.size) -1
                    else if (hevc) (d[p].toInt() shr 1) and 0x3f else d[p].toInt() and 0x1f
            Triple(t, p, e)
        }
    }

    private fun withSc(d: ByteArray, s: Int, e: Int) = SC + d.copyOfRange(s, e)

    /** Donnees de configuration du codec extraites d'une AU: [sps, pps] pour AVC, [vps+sps+pps] pour HEVC; null si absentes. */
    fun csd(au: ByteArray, hevc: Boolean): List<ByteArray>? {
        val ns = nals(au, hevc)
        return if (hevc) {
            // Only the first VPS (32), SPS (33) and PPS (34) are used. For HEVC they are joined
            // into one buffer, each with its own start code.
            val vps = ns.firstOrNull { it.first == 32 }
            val sps = ns.firstOrNull { it.first == 33 }
            val pps = ns.firstOrNull { it.first == 34 }
            if (vps == null || sps == null || pps == null) null
            else listOf(withSc(au, vps.second, vps.third) + withSc(au, sps.second, sps.third) +
                    withSc(au, pps.second, pps.third))
        } else {
            val sps = ns.firstOrNull { it.first == 7 }
            val pps = ns.firstOrNull { it.first == 8 }
            if (sps == null || pps == null) null
            else listOf(withSc(au, sps.second, sps.third), withSc(au, pps.second, pps.third))
        }
    }

    fun typeName(t: Int) = when (t) {
        0x1B -> "H.264"; 0x24 -> "H.265"; 0x0F -> "AAC"; 0x11 -> "AAC-LATM"
        0x03, 0x04 -> "MP3"; 0x06 -> "données"; 0x15 -> "métadonnées"; else -> "type 0x" + t.toString(16)
    }

    /** Decodeur TS avec etat: gere les PES qui traversent plusieurs datagrammes. */
    class Demux {
        /**
         * Holds the payload of the PES being built. broken starts true, so bytes seen before the
         * first PES start are discarded.
         */
        private val pes = ByteArrayOutputStream()
        private var pts = -1L
        private var broken = true
        var pmtPid = -1
            private set
        var videoPid = -1
            private set
        var videoType = 0
            private set
        /**
         * Last continuity counter seen on the video PID, or -1 before the first video packet.
         */
        private var cc = -1
        val streams = linkedMapOf<Int, Int>()   // pid -> type de flux
        private val out = mutableListOf<Au>()
        var packets = 0L
            private set
        var lost = 0L            // discontinuites de compteur
            private set
        var noSync = 0L          // octet 0x47 absent
            private set
        var datagrams = 0L
            private set
        var lastDatagram = 0
            private set
        var lastOffset = -1
            private set

        fun feed(b: ByteArray, len: Int) {
            datagrams++; lastDatagram = len
            val off = syncOffset(b, len)
            lastOffset = off
            if (off < 0) { noSync++; return }
            var o = off
            // Only whole packets at multiples of 188 from the offset are read. Trailing bytes of a
            // partial packet are dropped and not carried into the next call.
            while (o + TS <= len) {
                if (b[o] == 0x47.toByte()) packet(b, o) else noSync++
                o += TS
            }
        }

        fun drain(): List<Au> { val r = out.toList(); out.clear(); return r }

        private fun packet(b: ByteArray, s: Int) {
            packets++
            val pusi = b[s + 1].toInt() and 0x40 != 0
            val pid = ((b[s + 1].toInt() and 0x1f) shl 8) or (b[s + 2].toInt() and 0xff)
            val afc = (b[s + 3].toInt() shr 4) and 3
            val c = b[s + 3].toInt() and 0x0f
            // Packets with no payload return before the continuity check, so they never count as a
            // gap.
            if (afc == 0 || afc == 2) return
            var p = s + 4
            if (afc == 3) p += 1 + (b[p].toInt() and 0xff)
            // Guards against an adaptation field that fills the whole packet.
            if (p >= s + TS) return
            // pmtPid and videoPid stay -1 until found, and -1 never equals a 13-bit PID.
            when (pid) {
                0 -> if (pusi) pat(b, p, s + TS)
                pmtPid -> if (pusi) pmt(b, p, s + TS)
                videoPid -> video(b, p, s + TS, pusi, c)
            }
        }

        private fun pat(b: ByteArray, pp: Int, end: Int) {
            var p = pp + 1 + (b[pp].toInt() and 0xff)
            if (p + 8 > end || b[p].toInt() and 0xff != 0) return
            // The section end is the 12-bit section_length plus the 3 header bytes, minus the
            // 4-byte CRC, and is capped at the packet end. Example: a length of 13 leaves one
            // 4-byte entry after the 8 header bytes.
            val secEnd = min(end, p + 3 + ((((b[p+1].toInt() and 0xf) shl 8) or (b[p+2].toInt() and 0xff))) - 4)
            p += 8
            while (p + 4 <= secEnd) {
                val prog = ((b[p].toInt() and 0xff) shl 8) or (b[p+1].toInt() and 0xff)
                val pid = ((b[p+2].toInt() and 0x1f) shl 8) or (b[p+3].toInt() and 0xff)
                // Program 0 points to the network PID and is skipped. Each PAT sets pmtPid again
                // from its first real program.
                if (prog != 0) { pmtPid = pid; return }
                p += 4
            }
        }

        private fun pmt(b: ByteArray, pp: Int, end: Int) {
            var p = pp + 1 + (b[pp].toInt() and 0xff)
            if (p + 12 > end || b[p].toInt() and 0xff != 2) return
            val secEnd = min(end, p + 3 + ((((b[p+1].toInt() and 0xf) shl 8) or (b[p+2].toInt() and 0xff))) - 4)
            val pil = ((b[p+10].toInt() and 0xf) shl 8) or (b[p+11].toInt() and 0xff)
            p += 12 + pil
            while (p + 5 <= secEnd) {
                val type = b[p].toInt() and 0xff
                val pid = ((b[p+1].toInt() and 0x1f) shl 8) or (b[p+2].toInt() and 0xff)
                val esl = ((b[p+3].toInt() and 0xf) shl 8) or (b[p+4].toInt() and 0xff)
                streams[pid] = type
                // Once a video PID is chosen, it is kept even if later PMTs list other streams.
                if (videoPid < 0 && (type == AVC || type == HEVC)) { videoPid = pid; videoType = type }
                p += 5 + esl
            }
        }

        private fun video(b: ByteArray, pp: Int, end: Int, pusi: Boolean, cc: Int) {
            if (cc == this.cc && cc >= 0) return   // paquet duplique
            // After a gap, the expected value wraps, so 15 must be followed by 0. broken makes the
            // next flush drop the damaged PES.
            if (this.cc >= 0 && cc != ((this.cc + 1) and 0xf)) { lost++; broken = true }
            this.cc = cc
            var p = pp
            if (pusi) {
                // The previous PES is flushed here, before the new header is read, so a loss
                // marked just above also drops that PES.
                flush()
                if (p + 9 > end || b[p].toInt() != 0 || b[p+1].toInt() != 0 || b[p+2].toInt() != 1) {
                    broken = true; return   // pas de PES au debut du paquet: on jette jusqu'au prochain
                }
                val flags = b[p+7].toInt() shr 6
                val hl = b[p+8].toInt() and 0xff
                // The 33-bit PTS is spread over five bytes between marker bits. It is -1 if the
                // flag is missing or the header is cut short by the packet end.
                pts = if (flags and 2 != 0 && p + 14 <= end) {
                    (((b[p+9].toLong() shr 1) and 7) shl 30) or ((b[p+10].toLong() and 0xff) shl 22) or
                    (((b[p+11].toLong() shr 1) and 0x7f) shl 15) or ((b[p+12].toLong() and 0xff) shl 7) or
                    ((b[p+13].toLong() shr 1) and 0x7f)
                } else -1L
                p += 9 + hl
                broken = false
            }
            if (p < end) pes.write(b, p, end - p)
        }

        private fun flush() {
            // The buffer is reset whether or not an access unit was emitted.
            if (pes.size() > 0 && !broken) out.add(Au(pes.toByteArray(), pts))
            pes.reset()
        }
    }
}
