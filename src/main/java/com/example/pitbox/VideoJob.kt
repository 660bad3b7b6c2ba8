package com.example.pitbox

/**
 * Records the session whose video export is running, so an export that never
 * reached [ended] can be detected later.
 */
object VideoJob {
    private const val KEY = "vid_job"

    /** The recorded job as read once, on first use in this process. */
    private val atStart: String by lazy { runCatching { Prefs.str(KEY) }.getOrDefault("") }

    /**
     * Only one job is recorded; starting another overwrites the previous session id.
     */
    fun started(sessionId: String) = Prefs.putStr(KEY, sessionId)
    fun ended() = Prefs.putStr(KEY, "")

    /** True when the job seen at first use is still recorded for this session, i.e. it never called [ended]. */
    fun interruptedFor(sessionId: String) =
        sessionId.isNotEmpty() && atStart == sessionId && Prefs.str(KEY) == sessionId
}
