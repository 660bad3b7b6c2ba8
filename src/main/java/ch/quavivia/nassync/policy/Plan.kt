package ch.quavivia.nassync.policy

/** What the scheduler should do: one entry per target that is blocked (nas/online are null
 *  when that target is allowed to run). */
data class Plan(
    val nas: Blocked?,
    val online: Blocked?,
) {
    /**
     * True when at least one target may run, not when one is blocked.
     */
    val any: Boolean get() = nas == null || online == null
}
