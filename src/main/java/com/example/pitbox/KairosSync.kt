/*
 * Pulls a shared sync file from a NAS folder, decrypts it when needed, and merges the days it
 * yields into Repo, with no write back to the file in this code. KairosSync.run queues passes
 * behind a mutex and runs each one on the IO dispatcher. It turns every outcome into a short
 * result code and stores that code and its time in Prefs. once does the pass itself: connect,
 * fetch the file and its etag, decrypt, parse, validate, read changes since Prefs.kairosBase,
 * patch Repo, then advance the base. KairosCard edits the Prefs values the pass reads, starts run,
 * and shows the last code as a message.
 */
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch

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
     * Held for a whole pass, so overlapping callers wait instead of reading and advancing
     * Prefs.kairosBase and Repo at the same time.
     */
    private val lock = Mutex()

    /**
     * Une passe de lecture. [nasIn] permet de réutiliser un client déjà
     * connecté.
     */
    suspend fun run(ctx: Context, nasIn: NasClient? = null): String = lock.withLock {
        withContext(Dispatchers.IO) {
            // A NasException from connect or checkFormat becomes its result's key. Any other
            // exception is logged and becomes "failed", so errors inside once end as a code rather
            // than propagating.
            val result = try {
                once(nasIn)
            } catch (e: NasException) {
                e.result.key
            } catch (e: Exception) {
                RunLog.e("kairos", "Erreur pendant la synchro avec Kairos", e)
                "failed"
            }
            // Both values are saved before returning, so KairosCard shows this outcome when it
            // next reads Prefs.kairosLast.
            Prefs.kairosLast = result
            Prefs.kairosLastAt = System.currentTimeMillis()
            if (result != "ok") RunLog.w("kairos", "Synchro avec Kairos : $result")
            result
        }
    }

    /**
     * Returns "failed" when no NAS is configured, then "nofile", "pass", "badfile" or "ok" at the
     * matching steps below.
     */
    private fun once(nasIn: NasClient?): String {
        if (!Prefs.nasConfigured) return "failed"

        // A supplied client is used as is, with no connect or format check. A new one must connect
        // with Ok and pass SyncEngine.checkFormat on Prefs.nasFolder.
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
        // getTagged yields the content paired with its etag; a null result ends the pass as
        // "nofile".
        val file = nas.getTagged(fileSegs) ?: return "nofile"
        val raw = file.first
        val etag = file.second
        // Unencrypted content is used directly. Encrypted content needs a non-empty password, and
        // any decrypt error is reported as "pass".
        val inner = if (KairosCrypto.isEncrypted(raw)) {
            if (Prefs.kairosPass.isEmpty()) return "pass"
            try {
                KairosCrypto.decrypt(raw, Prefs.kairosPass).first
            } catch (e: Exception) {
                return "pass"
            }
        } else raw
        // Unparsable or invalid JSON stops the pass before Repo or the base are touched.
        val k = try {
            JSONObject(inner)
        } catch (e: Exception) {
            return "badfile"
        }
        if (!KairosMerge.valid(k)) return "badfile"
        val res = KairosRead.read(k, Repo.data.days, Prefs.kairosBase, LocalDate.now(), ZoneId.systemDefault(), Repo.lastCarId())
        // Days whose id matches are replaced by the incoming copy, stamped with the current time.
        // Other days stay as they are, and unknown ids are appended. For example, [A, B] with
        // incoming [B', C] gives [A, B', C].
        if (res.days.isNotEmpty()) {
            Repo.update { d ->
                val incomingById = res.days.associateBy { it.id }
                val existingIds = d.days.map { it.id }.toSet()
                val patched = d.days.map { day ->
                    val incoming = incomingById[day.id]
                    if (incoming != null) incoming.copy(updatedAt = System.currentTimeMillis()) else day
                }
                val brandNew = res.days.filter { it.id !in existingIds }.map { day ->
                    day.copy(updatedAt = System.currentTimeMillis())
                }
                d.copy(days = patched + brandNew)
            }
        }
        // Set even when no days came in, but only after the update. An early return leaves the
        // base unchanged, so the next pass reads the same changes again.
        Prefs.kairosBase = res.base
        // Logs at most the first 12 characters of the etag, or nothing if it is null.
        RunLog.i("kairos", "Lecture Kairos (sans écriture) : ${res.imported} sortie(s) reprise(s), ${res.pulled} changement(s) repris, étiquette ${(etag ?: "").take(12)}")
        return "ok"
    }
}

// Settings card for the Kairos sync: on/off, source folder, file password and a manual run.
@Composable
fun KairosCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are seeded from Prefs once. Each edit below writes straight back to Prefs, so the next
    // run uses it.
    var on by remember { mutableStateOf(Prefs.kairosOn) }
    var folder by remember { mutableStateOf(Prefs.kairosFolder) }
    var pass by remember { mutableStateOf(Prefs.kairosPass) }
    var running by remember { mutableStateOf(false) }
    var last by remember { mutableStateOf(Prefs.kairosLast) }
    PCard {
        CardTitle(stringResource(R.string.kairos_title))
        HintText(stringResource(R.string.kairos_intro))
        // Without a NAS configuration, the card shows only the title and hints.
        if (!Prefs.nasConfigured) {
            HintText(stringResource(R.string.kairos_need_nas))
            return@PCard
        }
        SwitchRow(stringResource(R.string.kairos_on), on, { on = it; Prefs.kairosOn = it })
        if (on) {
            OutlinedTextField(
                value = folder,
                onValueChange = { folder = it; Prefs.kairosFolder = it },
                label = { Text(stringResource(R.string.kairos_folder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = pass,
                onValueChange = { pass = it; Prefs.kairosPass = it },
                label = { Text(stringResource(R.string.kairos_pass)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            HintText(stringResource(R.string.kairos_pass_hint))
            // An empty code means no run is recorded. Codes not listed below, "failed" included,
            // fall to the generic failure text.
            if (last.isNotEmpty()) {
                // Map the last run's result code to its message and mood
                GommeMsg(
                    stringResource(
                        when (last) {
                            "ok" -> R.string.kairos_r_ok
                            "unreachable" -> R.string.kairos_r_unreachable
                            "nofile" -> R.string.kairos_r_nofile
                            "badfile" -> R.string.kairos_r_badfile
                            "auth" -> R.string.kairos_r_auth
                            "pass" -> R.string.kairos_r_pass
                            else -> R.string.kairos_r_failed
                        },
                    ),
                    if (last == "ok") Mood.HAPPY else if (last == "unreachable") Mood.IMPATIENT else Mood.ERROR,
                )
            }
            // Disabled while running. last comes from run's return value, not from a fresh read of
            // Prefs.
            PButton(
                stringResource(if (running) R.string.kairos_running else R.string.kairos_now),
                {
                    running = true
                    scope.launch {
                        last = KairosSync.run(ctx)
                        running = false
                    }
                },
                Modifier.fillMaxWidth(),
                !running,
            )
        }
    }
}
