package ch.quavivia.nassync.tech

import ch.quavivia.nassync.net.NasClient
import java.security.SecureRandom

/**
 * Proactive device-lock lease — the pure core of it, no Android/NAS
 * dependencies: verdict(), needsWrite(), acquire(), short_() + the DAV seam.
 *
 * Fail-loud: the caller gets an [Outcome] and decides the visible state.
 * With resumeOf = myInstall the own lock is taken without a dialog, someone
 * else's FRESH lock still asks.
 */
object DeviceLease {

    /** Lease lifetime — a write sets the lock's expiry to `now + LEASE`. */
    const val LEASE_MS = 15L * 60_000

    /** Renew threshold — the lease is rewritten once this long has passed
     *  since the last lease write. */
    const val RENEW_MS = 5L * 60_000

    /** Resume window. */
    const val RESUME_MS = 24L * 60L * 60_000

    /** A lock of another install whose `lastActive` is older than this is
     *  taken without asking. */
    const val ACTIVE_MS = 60L * 24 * 60 * 60_000

    /** The NAS operations the acquire logic needs; [of] adapts a NasClient. */
    interface Dav {
        /** (text, etag?) or null when the record does not exist yet. */
        fun getTagged(path: List<String>): Pair<String, String?>?
        /** Conditional write against [etag]; true = written,
         *  false = precondition failed (someone else took it). */
        fun putIfMatch(path: List<String>, text: String, etag: String?, existed: Boolean): Boolean
        fun put(path: List<String>, text: String)
        fun getText(path: List<String>): String?
        fun ensureDirs(path: List<String>)
        /** Reference clock for the verdict/write decisions. */
        fun serverNow(): Long
    }

    /** What I SEE on the record, from MY point of view. */
    enum class Verdict { TAKE, ASK }

    /** The core: who may take this device.json?
     *   - missing, free, or my own lock → TAKE
     *   - another install + [resumeOf] = that install → TAKE without a dialog
     *   - another install's FRESH lock (lastActive within ACTIVE) → ASK (hold)
     *   - another install's INACTIVE lock → TAKE without a question */
    fun verdict(cur: DeviceEntry?, mine: String, serverNow: Long, resumeOf: String = ""): Verdict {
        // An empty install token is an old-format record and counts as free.
        if (cur == null || cur.install.isEmpty() || cur.install == mine) return Verdict.TAKE
        // An empty resumeOf never matches, so the lock is not handed over by accident.
        if (resumeOf.isNotEmpty() && cur.install == resumeOf) return Verdict.TAKE
        // ACTIVE_MS is 5,184,000,000 ms (60 days). A lastActive in the future gives a negative
        // difference and so counts as fresh, which means ASK.
        return if (serverNow - cur.lastActive <= ACTIVE_MS) Verdict.ASK else Verdict.TAKE
    }

    /** Do we need to write? due, no record, another install, lease written
     *  RENEW or more ago, or a lease time in the future → yes. */
    fun needsWrite(cur: DeviceEntry?, mine: String, serverNow: Long, due: Boolean): Boolean =
        due || cur == null || cur.install != mine || serverNow - cur.leaseAt >= RENEW_MS || serverNow < cur.leaseAt

    /** [Dav] backed by the given NAS client. */
    fun of(nas: NasClient): Dav = object : Dav {
        override fun getTagged(path: List<String>): Pair<String, String?>? = nas.getTagged(path)
        override fun putIfMatch(path: List<String>, text: String, etag: String?, existed: Boolean): Boolean =
            nas.putIfMatch(path, text, etag, existed)
        override fun put(path: List<String>, text: String) = nas.put(path, text)
        override fun getText(path: List<String>): String? = nas.getText(path)
        override fun ensureDirs(path: List<String>) = nas.ensureDirs(path)
        override fun serverNow(): Long = nas.serverNow()
    }

    /**
     * Sealed, so a caller's when over the outcomes must handle all four cases.
     */
    sealed class Outcome {
        /** Lock mine. wrote=false = no write happened (steady; lease still
         *  within RENEW);
         *  noEtag = the NAS gave no ETag, the write was a plain PUT checked
         *  by reading it back.
         *  fromOld = the record existed but was an old-format record without
         *  an install token. */
        data class Mine(val wrote: Boolean, val noEtag: Boolean = false, val fromOld: Boolean = false) : Outcome()
        /** Another install holds a fresh lock, last active [minutesAgo]
         *  minutes ago — fail-loud, the caller sets holding. */
        data class Taken(val other: DeviceEntry, val minutesAgo: Long) : Outcome()
        /** Lock race — another install won THIS instant. */
        data class Lost(val other: DeviceEntry?) : Outcome()
        /** Write failures (incl. 403/transport). */
        data class WriteFailed(val why: String) : Outcome()
    }

    /**
     * ONE function acquires the lease (the [resumeOf]-vs-myInstall logic
     * lives in EXACTLY one place).
     * Exceptions while writing become [Outcome.WriteFailed].
     */
    fun acquire(
        dav: Dav,
        appRoot: List<String>,
        base: DeviceEntry,
        mine: String,
        due: Boolean,
        resumeOf: String = "",
    ): Outcome {
        val p = DeviceRegistry.path(appRoot, base.user, base.name)
        // Every time comparison below uses this server clock, never the device clock.
        val now = dav.serverNow()
        val prior = dav.getTagged(p)
        val cur = DeviceEntry.parse(prior?.first)

        if (verdict(cur, mine, now, resumeOf) == Verdict.ASK) {
            // only ever true for cur != null
            val until = cur!!.lastActive
            // Integer division truncates, so 90,000 ms reports 1 minute. The clamp gives 0 when
            // lastActive lies ahead of the server clock.
            return Outcome.Taken(cur, ((now - until) / 60_000).coerceAtLeast(0))
        }
        // old record remembered BEFORE the write
        val fromOld = cur != null && cur.install.isEmpty()
        // Only reached on TAKE. A steady lease returns here without any NAS write.
        if (!needsWrite(cur, mine, now, due)) return Outcome.Mine(wrote = false)

        // Each write clears legacy and retired and restarts the lease. With now = 1,000,000,
        // leaseUntil becomes 1,900,000. Setting leaseAt = now keeps needsWrite false for the next
        // RENEW_MS.
        val next = base.copy(
            legacy = false,
            retired = false,
            install = mine,
            leaseUntil = now + LEASE_MS,
            leaseAt = now,
        ).toJson()
        return try {
            when {
                // creation: existed=false. A failed create means another
                // install won precisely THIS instant → lock race.
                prior == null -> {
                    dav.ensureDirs(DeviceRegistry.dir(appRoot))
                    val ok = dav.putIfMatch(p, next, etag = null, existed = false)
                    // A false result can still mean our own write landed, so the read-back decides
                    // between Lost and Mine.
                    if (ok) Outcome.Mine(wrote = true) else lostOrMine(dav, p, mine)
                }
                // PREFERRED: real ETag → If-Match CAS. A failed write means
                // another install locked it first.
                prior.second != null -> {
                    val ok = dav.putIfMatch(p, next, etag = prior.second, existed = true)
                    if (ok) Outcome.Mine(wrote = true, fromOld = fromOld) else lostOrMine(dav, p, mine)
                }
                // NO ETAG — check-then-write: between read and write another
                // install CAN slip in; the read-back catches it. noEtag lets
                // the caller notice.
                else -> {
                    // Unconditional write. A writer that lands between our read and this put is
                    // overwritten; the read-back only catches a writer that lands after it.
                    dav.put(p, next)
                    val back = DeviceEntry.parse(dav.getText(p))
                    // If the record is missing or unparsable on read-back, back is null and the
                    // result is Lost(null).
                    if (back?.install == mine) Outcome.Mine(wrote = true, noEtag = true, fromOld = fromOld) else Outcome.Lost(back)
                }
            }
        } catch (e: Exception) {
            // The message is cut to 80 chars, with the class name used when it is null. Read-back
            // failures inside lostOrMine end up here too.
            Outcome.WriteFailed(e.message?.take(80) ?: e.javaClass.simpleName)
        }
    }

    /** Follow-up after a failed conditional write or create:
     *  someone else won precisely this instant — or it is our own echo. */
    private fun lostOrMine(dav: Dav, p: List<String>, mine: String): Outcome {
        val back = DeviceEntry.parse(dav.getText(p))
        return if (back?.install == mine) Outcome.Mine(wrote = true) else Outcome.Lost(back)
    }

    /** The devices of ONE user (trimmed, case-insensitive match); none for a
     *  blank user. */
    fun devicesOf(all: List<DeviceEntry>, user: String): List<DeviceEntry> =
        if (user.isBlank()) emptyList() else all.filter { it.user.trim().equals(user.trim(), ignoreCase = true) }

    /** Fresh install token — 16 random bytes from SecureRandom as lowercase
     *  hex. */
    fun newInstallId(): String =
        ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** The short display ID: the first 4 chars ("a4f2"), "?" when empty. */
    fun short_(id: String): String = id.take(4).ifEmpty { "?" }
}
