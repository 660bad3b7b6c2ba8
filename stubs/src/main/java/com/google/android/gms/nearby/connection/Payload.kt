// Stand-in for the Play services Nearby library (com.google.android.gms:play-services-nearby), which no registry
// serves here. Only the members that PitBox calls, written for this project.
package com.google.android.gms.nearby.connection

import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

/** Data sent to a connected endpoint: bytes, a file or a stream. */
class Payload private constructor(
    val id: Long,
    val type: Int,
    private val bytes: ByteArray?,
    private val file: File?,
    private val stream: Stream?,
) {
    object Type {
        const val BYTES = 1
        const val FILE = 2
        const val STREAM = 3
    }

    /** A file payload: on the receiving side it points at the received copy. */
    class File internal constructor(
        private val javaFile: java.io.File?,
        internal val pfd: ParcelFileDescriptor?,
        val size: Long,
    ) {
        fun asJavaFile(): java.io.File? = javaFile
        fun asUri(): Uri? = javaFile?.let { Uri.fromFile(it) }
        fun asParcelFileDescriptor(): ParcelFileDescriptor? = pfd
    }

    class Stream internal constructor(private val input: InputStream) {
        fun asInputStream(): InputStream = input
    }

    fun asBytes(): ByteArray? = bytes
    fun asFile(): File? = file
    fun asStream(): Stream? = stream

    companion object {
        private val next = AtomicLong(System.nanoTime())

        @JvmStatic
        fun fromBytes(bytes: ByteArray): Payload = Payload(next.incrementAndGet(), Type.BYTES, bytes, null, null)

        @JvmStatic
        fun fromFile(f: java.io.File): Payload =
            Payload(next.incrementAndGet(), Type.FILE, null, File(f, null, f.length()), null)

        @JvmStatic
        fun fromFile(pfd: ParcelFileDescriptor): Payload =
            Payload(next.incrementAndGet(), Type.FILE, null, File(null, pfd, pfd.statSize), null)

        @JvmStatic
        fun fromStream(input: InputStream): Payload =
            Payload(next.incrementAndGet(), Type.STREAM, null, null, Stream(input))

        /** The receiver's side of a payload: same id and type. */
        internal fun received(id: Long, type: Int, bytes: ByteArray?, file: java.io.File?, stream: InputStream?) =
            Payload(id, type, bytes, file?.let { File(it, null, it.length()) }, stream?.let { Stream(it) })
    }
}

/** Progress of one payload, reported to both ends. */
class PayloadTransferUpdate(
    val payloadId: Long,
    val status: Int,
    val totalBytes: Long,
    val bytesTransferred: Long,
) {
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
        const val IN_PROGRESS = 3
        const val CANCELED = 4
    }
}
