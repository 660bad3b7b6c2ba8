/*
 * Holds back NAS syncs that would delete suspiciously many files until the user explicitly
 * confirms them. allow() asks DeleteGuard whether confirmation is needed. If it is, allow() either
 * uses up a one-time approval that matches the deletion count, or blocks on a refusal recorded for
 * the same count. Otherwise it queues a pending JSON entry under KEY and sends a notification.
 * confirm() and refuse() record the decision keyed by count and remove the entry, and confirm()
 * also starts an immediate sync. guardState is bumped on every change to the list.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.guard.DeleteGuard
import ch.quavivia.nassync.status.Problem

import org.json.JSONArray
import org.json.JSONObject

/**
 * Garde-fou anti-effacement : quand une sync NAS supprimerait suspicieusement
 * beaucoup de fichiers, elle se met EN PAUSE jusqu'à confirmation explicite.
 * Les motifs refusés sont notés pour ne pas re-demander à chaque passage.
 */
object NasGuard {
    /** Incrémenté à chaque (dé)mise en attente. */
    val guardState: MutableIntState = mutableIntStateOf(0)
    private const val KEY = "guard_pending"

    /** Peut-on lancer la comparaison ? (false tant qu'elle attend une confirmation ou a été refusée.) */
    fun allow(key: String, names: List<String>, inFolder: Int): Boolean {
        // An empty deletion list, or a Nas that is not ready, passes without any check.
        if (names.isEmpty() || !Nas.ready) return true
        if (!DeleteGuard.needsConfirm(names.size, inFolder)) return true
        val approved = Nas.store.str("guard_ok_$key")
        // An approval only matches the exact count that was confirmed: if 40 were confirmed but 41
        // are now to be deleted, the code falls through and asks again.
        if (approved == names.size.toString()) {
            // Clearing the stored approval makes it single-use.
            Nas.store.putStr("guard_ok_$key", "")
            drop(key)
            return true
        }
        // A refusal is remembered per count, so the same count stays blocked without a new
        // notification, while a different count is queued again.
        if (Nas.store.str("guard_no_$key") == names.size.toString()) return false
        // Mise en attente avec un aperçu des noms concernés.
        val check = DeleteGuard.check(names, inFolder)
        val entry = JSONObject()
            .put("key", key)
            .put("count", check.toDelete)
            .put("", check.inFolder)
            .put("examples", JSONArray(check.examples))
        // Removing any entry with the same key first keeps at most one pending entry per key.
        val list = pending().filter { it.optString("key") != key } + entry
        Nas.store.putStr(KEY, JSONArray(list).toString())
        // Bumping guardState lets Compose readers know to re-read pending().
        guardState.intValue++
        RunLog.w("garde", "Effacement de ${check.toDelete} fichier(s) sur ${check.inFolder} en attente de ta confirmation ($key)")
        val localized = AppLocale.wrap(com.example.pitbox.PitBoxApp.instance)
        Nas.notifyProblem(
            Problem.OTHER, "guard:$key:${check.toDelete}",
            localized.getString(R.string.app_name),
            localized.getString(ch.quavivia.nassync.R.string.ns_n_guard),
        )
        return false
    }

    fun pending(): List<JSONObject> {
        return try {
            // Stored JSON that cannot be parsed yields an empty list instead of an error.
            val arr = JSONArray(Nas.store.str(KEY, "[]"))
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Throwable) { emptyList() }
    }

    private fun drop(key: String) {
        val list = pending().filter { it.optString("key") != key }
        Nas.store.putStr(KEY, JSONArray(list).toString())
        guardState.intValue++
    }

    fun confirm(o: JSONObject) {
        // Stores the count as the one-time approval that allow() compares against names.size.
        Nas.store.putStr("guard_ok_${o.optString("key")}", o.optInt("count").toString())
        drop(o.optString("key"))
        com.example.pitbox.SyncScheduler.runNow(com.example.pitbox.PitBoxApp.instance, true)
    }

    fun refuse(o: JSONObject) {
        Nas.store.putStr("guard_no_${o.optString("key")}", o.optInt("count").toString())
        drop(o.optString("key"))
    }

    fun check(o: JSONObject): DeleteGuard.Check {
        val arr = o.optJSONArray("examples")
        val ex = if (arr != null) (0 until arr.length()).map { arr.getString(it) } else emptyList()
        // Rebuilds a Check from a pending entry, and a missing examples array gives an empty list.
        return DeleteGuard.Check(o.optInt("count"), o.optInt(""), ex)
    }
}
