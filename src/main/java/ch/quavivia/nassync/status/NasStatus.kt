package ch.quavivia.nassync.status

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf

import ch.quavivia.nassync.net.NasResult
import ch.quavivia.nassync.settings.NasStore
import ch.quavivia.nassync.work.Gate

/**
 * Last known NAS state — what the home screen shows.
 *
 * The settings store is the source of truth, the compose state mirrors it.
 */
object NasStatus {

    val health = mutableStateOf(Health.NOT_CONFIGURED)
    val problem = mutableStateOf(Problem.NONE)
    /** Stable key of the newest NasResult. */
    val lastKey = mutableStateOf("")
    val lastOkAt = mutableLongStateOf(0L)

    /** Time of the newest report, whatever its outcome. */
    val lastAt = mutableLongStateOf(0L)

    val running = mutableStateOf(false)

    /** What the last *successful* check wrote to. */
    val destinations = mutableStateOf<List<String>>(emptyList())

    private var store: NasStore? = null

    /** Restores the state from the store and keeps the store for later reports. */
    fun load(s: NasStore) {
        store = s
        health.value = Health.of(s.str("st_health"))
        // An unknown stored name falls back to NONE instead of throwing.
        problem.value = runCatching { Problem.valueOf(s.str("st_problem", Problem.NONE.name)) }
            .getOrDefault(Problem.NONE)
        lastKey.value = s.str("st_key")
        lastOkAt.longValue = s.long("st_ok_at")
        lastAt.longValue = s.long("st_at")
        destinations.value = s.str("st_dest").split('\u0001').filter { it.isNotEmpty() }
    }

    /** [dest]: what a success actually wrote; only kept when [r] is Ok. */
    fun report(
        r: NasResult,
        partial: Boolean = false,
        outOfReach: Boolean = false,
        dest: List<String> = destinations.value,
    ) {
        // Before load() there is no store; state then changes in memory only and waiting counts as
        // false.
        val s = store
        val now = System.currentTimeMillis()
        val waiting = s != null && Gate.waiting(s)
        health.value = HealthRules.healthOf(r, waiting, partial, outOfReach)
        problem.value = HealthRules.problemOf(r)
        lastKey.value = r.key
        lastAt.longValue = now
        // Failures leave lastOkAt and destinations alone, so the screen keeps showing the last
        // success.
        if (r == NasResult.Ok) {
            lastOkAt.longValue = now
            destinations.value = dest
        }
        // Persisted right away.
        if (s != null) {
            s.putStr("st_health", health.value.key)
            s.putStr("st_problem", problem.value.name)
            s.putStr("st_key", r.key)
            s.putLong("st_at", now)
            if (r == NasResult.Ok) {
                s.putLong("st_ok_at", now)
                s.putStr("st_dest", dest.joinToString("\u0001"))
            }
        }
    }

    /** For the moment the config is deleted. */
    fun notConfigured() {
        health.value = Health.NOT_CONFIGURED
        // Only health is reset; problem, key and times keep their last values.
        store?.putStr("st_health", Health.NOT_CONFIGURED.key)
    }
}
