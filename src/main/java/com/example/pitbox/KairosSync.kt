package com.example.pitbox

import android.content.Context
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasException
import ch.quavivia.nassync.net.NasResult
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client minimal du fichier `kairos-sync.json` — uniquement côté LECTURE.
 *
 * Lit et déchiffre le fichier (via [KairosCrypto.decrypt]), puis lit les
 * changements depuis le dernier « base » via [KairosRead.read], et fusionne
 * les sorties entrantes dans [Repo] (clé `id`).
 */
object KairosSync {
    private const val NAME = "PitBox"
    const val FILE = "kairos-sync.json"

    /**
     * Passes run one at a time, so two merges never interleave.
     */
    private val lock = Mutex()

    /**
     * Une passe de lecture. [nasIn] permet de réutiliser un client déjà
     * connecté.
     */
    suspend fun run(ctx: Context, nasIn: NasClient? = null): String = lock.withLock {
        withContext(Dispatchers.IO) {
            val result = try {
                once(nasIn)
            } catch (e: NasException) {
                e.result.key
            } catch (e: Exception) {
                RunLog.e("kairos", "Erreur pendant la synchro avec Kairos", e)
                "failed"
            }
            // The outcome is recorded on every path, failures included.
            Prefs.kairosLast = result
            Prefs.kairosLastAt = System.currentTimeMillis()
            if (result != "ok") RunLog.w("kairos", "Synchro avec Kairos : $result")
            result
        }
    }

    private fun once(nasIn: NasClient?): String {
        if (!Prefs.nasConfigured) return "failed"

        // A client passed in skips connecting and the format check.
        val nas = nasIn ?: run {
            val c = NasClient(Prefs.nasConfig())
            when (val r = c.connect()) {
                NasResult.Ok -> {}
                else -> throw NasException(r)
            }
            SyncEngine.checkFormat(c, Prefs.nasFolder)
            c
        }

        val fileSegs = NasClient.segments(Prefs.kairosFolder) + FILE
        val file = nas.getTagged(fileSegs) ?: return "nofile"
        val raw = file.first
        val etag = file.second
        val inner = if (KairosCrypto.isEncrypted(raw)) {
            if (Prefs.kairosPass.isEmpty()) return "pass"
            try {
                KairosCrypto.decrypt(raw, Prefs.kairosPass).first
            } catch (e: Exception) {
                // Any decryption failure is reported as a password problem, like a missing
                // password.
                return "pass"
            }
        } else raw
        val k = try {
            JSONObject(inner)
        } catch (e: Exception) {
            return "badfile"
        }
        if (!KairosMerge.valid(k)) return "badfile"
        val res = KairosRead.read(k, Repo.data.days, Prefs.kairosBase, LocalDate.now(), ZoneId.systemDefault(), Repo.lastCarId())
        // With no changes, the repository is left untouched, but the base below still moves.
        if (res.days.isNotEmpty()) {
            Repo.update { d ->
                val incomingById = res.days.associateBy { it.id }
                val existingIds = d.days.map { it.id }.toSet()
                val patched = d.days.map { day ->
                    val incoming = incomingById[day.id]
                    // An incoming day replaces the local one with the same id outright; only
                    // updatedAt is restamped.
                    if (incoming != null) incoming.copy(updatedAt = System.currentTimeMillis()) else day
                }
                // Days unknown locally are appended after the existing ones, whose order is kept.
                val brandNew = res.days.filter { it.id !in existingIds }.map { day ->
                    day.copy(updatedAt = System.currentTimeMillis())
                }
                d.copy(days = patched + brandNew)
            }
        }
        // The base advances only after the merge, and every earlier return leaves it unchanged, so
        // a failed pass rereads the same changes next time.
        Prefs.kairosBase = res.base
        RunLog.i("kairos", "Lecture Kairos (sans écriture) : ${res.imported} sortie(s) reprise(s), ${res.pulled} changement(s) repris, étiquette ${(etag ?: "").take(12)}")
        return "ok"
    }
}
