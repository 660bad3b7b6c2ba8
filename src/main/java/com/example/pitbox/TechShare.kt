/*
 * Decides whether an observed device, mostly an OBD adapter read from a text report, is
 * unrecognised, and lets the user send a short JSON description of it to the server. Device names,
 * learned remote keys, server-cached templates and already-sent keys are kept in Prefs. Every
 * recorded change increments tick, and the composables read tick so they recompose afterwards.
 * ObdTechShare derives the model, car and info from a report and hands them to TechShareButton.
 * That button opens a dialog, sends on the IO dispatcher, and on HTTP 200 send marks the key as
 * sent so the button disappears.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Infos techniques du stand (matériel, type de voiture) envoyées au serveur.
 */
object TechShare {

    /** PIDs usuels et leurs libellés. */
    val USUAL: List<Pair<String, String>> = listOf(
        "05" to "", "" to "r\u00e9gime", "" to "vitesse",
        "11" to "", "" to "huile")

    /** Gabarits connus livrés avec l'app, par type d'appareil. */
    private val LOCAL: Map<String, List<String>> = mapOf(
        "" to listOf("Polar H10"),
        "remote" to listOf("Satechi"))

    /** Compteur observé, incrémenté à chaque changement enregistré. */
    val tick: MutableIntState = mutableIntStateOf(0)

    /** Nom de produit nettoyé. */
    fun cleanName(n: String): String = n
        .replace(Regex(""), "").replace(Regex(""), "").replace(Regex(""), "")
        .trim()

    /** Le nom reçu se rattache-t-il \u00e0 un gabarit connu (app ou serveur) ? */
    fun isKnown(kind: String, model: String, server: Map<String, List<String>>): Boolean {
        // Locale.ROOT keeps the case-insensitive comparison independent of the device language.
        val m = model.trim().lowercase(java.util.Locale.ROOT)
        if (m.isEmpty()) return true                      // rien re\u00e7u = rien \u00e0 classer
        // A kind missing from either map adds nothing, so an unlisted kind with a non-empty model
        // is always unknown.
        val gabarits = (LOCAL[kind] ?: emptyList()) + (server[kind] ?: emptyList())
        // Containment is checked in both directions, so model "polar h10 rev b" and model "h10"
        // both match template "Polar H10". Blank templates are skipped because any string contains
        // an empty one.
        return gabarits.any { g ->
            g.isNotBlank() && g.lowercase(java.util.Locale.ROOT).let { gl -> m.contains(gl) || gl.contains(m) }
        }
    }

    /** PIDs présents dans le rapport. */
    fun pidsOf(report: String): Set<String> =
        report.lines().mapNotNull { Regex("").find(it)?.groupValues?.get(1) }.toSet()

    /** Libell\u00e9s des PIDs usuels absents du relev\u00e9. */
    fun missingUsual(report: String): List<String> {
        val p = pidsOf(report)
        // Labels come out in USUAL order and keep any duplicates that USUAL holds.
        return USUAL.filter { it.first !in p }.map { it.second }
    }

    /** Modèle de l'adaptateur OBD, nettoyé. */
    fun obdModel(report: String): String {
        // Only the first adapter line counts, and a report without one yields an empty raw value.
        val raw = report.lines().firstOrNull { it.startsWith("Adaptateur : ") }
            ?.removePrefix("Adaptateur : ").orEmpty()
        // With limit 2, everything after the first separator stays in the second part untouched.
        val parts = raw.split("", limit = 2)
        // Only the maker part goes through cleanName; the rest is just trimmed.
        val maker = cleanName(parts.getOrElse(0) { "" })
        val serial = parts.getOrElse(1) { "" }.trim()
        // Blank parts are dropped, so a report without an adapter line gives an empty model, which
        // isKnown treats as known.
        return listOf(maker, serial).filter { it.isNotBlank() }.joinToString("")
    }

    /** Rapport filtré, avec le modèle d'adaptateur nettoyé. */
    fun obdInfo(report: String): String = report.lines()
        .filter { !it.startsWith("") }
        .joinToString("\n") { l -> if (l.startsWith("Adaptateur : ")) "Adaptateur : " + obdModel(report) else l }
        .trim()

    /** Type de voiture sans identifiants. */
    fun carText(c: Car?): String = if (c == null) "" else listOf(c.model, c.year).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Fields are truncated, with model capped at 120 characters, car at 80 and info at 20000, so
     * the body size stays bounded whatever the report length.
     */
    fun payload(id: String, lot: String, kind: String, model: String, car: String, info: String): org.json.JSONObject =
        org.json.JSONObject().put("", id).put("", lot).put("kind", kind)
            .put("model", model.take(120)).put("", car.take(80)).put("info", info.take(20000))

    /**
     * Any parse failure of the stored JSON yields an empty map rather than an exception, and a
     * non-array value gives an empty list for its key.
     */
    fun known(): Map<String, List<String>> = runCatching {
        val o = org.json.JSONObject(Prefs.str("hw_known").ifEmpty { "{}" })
        o.keys().asSequence().associateWith { k ->
            o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        }
    }.getOrElse { emptyMap() }

    fun saveKnown(m: Map<String, List<String>>) {
        // Replaces the whole stored object instead of merging with what was there.
        Prefs.putStr("hw_known", org.json.JSONObject(m.mapValues { org.json.JSONArray(it.value) }).toString())
        // Bumping tick makes ObdTechShare recompute isKnown against the new templates.
        tick.intValue += 1
    }

    // \u2500\u2500 D\u00e9dup : ce qui est d\u00e9j\u00e0 parti au serveur (cl\u00e9 normalis\u00e9e kind|model|car). \u2500\u2500

    private fun sentKey(kind: String, model: String, car: String) =
        "$kind|$model|$car".lowercase(java.util.Locale.ROOT)

    /**
     * The same normalised kind|model|car key that markSent stores is used here, so sent entries
     * differ only in case.
     */
    fun alreadySent(kind: String, model: String, car: String): Boolean =
        sentKey(kind, model, car) in Prefs.str("hw_sent").split(*charArrayOf())

    private fun markSent(kind: String, model: String, car: String) {
        val list = Prefs.str("hw_sent").split(*charArrayOf()).filter { it.isNotBlank() } + sentKey(kind, model, car)
        // distinct keeps first occurrences, so re-sending an old key leaves it at its earlier
        // place, and takeLast then keeps the 60 most recent distinct keys.
        Prefs.putStr("hw_sent", list.distinct().takeLast(60).joinToString("\n"))
        // The tick bump recomposes TechShareButton, which now finds alreadySent true and returns
        // early.
        tick.intValue += 1
    }

    /** Caméra observée : nom nettoyé, enregistré s'il change. */
    fun noteCamera(name: String) {
        val n = cleanName(name)
        // Writing only on change avoids a tick bump, and the recomposition that follows, when the
        // same camera is seen again.
        if (n.isNotBlank() && Prefs.str("") != n) {
            Prefs.putStr("", n); tick.intValue += 1
        }
    }

    /** Cardio couplé observé : nom nettoyé. */
    fun noteHr(name: String) {
        val n = cleanName(name)
        // Unlike noteCamera, this writes and bumps tick on every call, even with an unchanged
        // name.
        if (n.isNotBlank()) { Prefs.putStr("", n); tick.intValue += 1 }
    }

    /** Télécommande observée : touche apprise rattachée au nom nettoyé (dédoublonnée, bornée à 30). */
    fun noteKey(device: String, key: String) {
        val d = cleanName(device)
        if (d.isBlank()) return
        // Corrupt stored JSON restarts from an empty object, so the next accepted key overwrites
        // the old content.
        val o = runCatching { org.json.JSONObject(Prefs.str("hw_keys").ifEmpty { "{}" }) }.getOrElse { org.json.JSONObject() }
        val a = o.optJSONArray(d) ?: org.json.JSONArray()
        // A key is added only if absent and fewer than 30 are stored; a 31st distinct key is
        // dropped with no write and no tick bump.
        if ((0 until a.length()).none { a.optString(it) == key } && a.length() < 30) {
            a.put(key); o.put(d, a); Prefs.putStr("hw_keys", o.toString()); tick.intValue += 1
        }
    }

    /** Télécommandes apprises sur le stand : nom nettoyé → touches connues. */
    fun remotes(): Map<String, List<String>> = runCatching {
        // Same parsing and failure handling as known(), applied to the learned remote keys.
        val o = org.json.JSONObject(Prefs.str("hw_keys").ifEmpty { "{}" })
        o.keys().asSequence().associateWith { k ->
            o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        }
    }.getOrElse { emptyMap() }

    /** Envoie les infos au serveur ; renvoie le code HTTP, 0 en cas d'échec. */
    fun send(ctx: android.content.Context, kind: String, model: String, car: String, info: String): Int = runCatching {
        // Blocking network I/O, so callers must run it off the main thread. Any exception, such as
        // a timeout or I/O error, ends in getOrElse, which logs only the exception class name and
        // returns 0.
        val url = java.net.URL(Site.url("api/appareil.php"))
        val c = (url.openConnection() as java.net.HttpURLConnection).apply {
            // Allows 15 s to connect and 60 s to read the response.
            connectTimeout = 15000; readTimeout = 60000; requestMethod = "POST"
            doOutput = true; useCaches = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-PitBox-Key", "")
        }
        try {
            // The body is encoded as UTF-8 to match the declared Content-Type.
            c.outputStream.use { it.write(payload(Stand.id, "440", kind, model, car, info).toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Only exactly 200 counts as sent; any other status leaves the key unmarked so the
            // button stays visible.
            if (code == 200) markSent(kind, model, car)
            RunLog.i("stand", "Infos techniques ($kind) " + if (code == 200) "envoy\u00e9es" else "pas envoy\u00e9es : $code")
            code
        } finally {
            // Runs on both the normal and the exception path before runCatching maps the failure
            // to 0.
            c.disconnect()
        }
    }.getOrElse { RunLog.w("stand", "Infos techniques pas envoy\u00e9es : ${it.javaClass.simpleName}"); 0 }
}

// --- Partage technique -----------------------------------------------------------
//
// Permet de partager les caractéristiques d'un appareil que l'application ne
// connaît pas. Rien n'est envoyé sans l'action explicite de l'utilisateur, dans un
// dialogue qui liste exactement ce qui part.

/** Bouton de partage, masqué si le modèle est vide ou déjà transmis. */
@Composable
fun TechShareButton(kind: String, model: String, car: String, info0: String, reason: String) {
    // The fitted text is used both in the dialog and in the request, so what is shown matches what
    // is sent.
    val info = HwServices.fit(info0)
    // Lecture du compteur pour se recomposer après un envoi.
    TechShare.tick.intValue
    // Reading tick just above makes this check run again after markSent. Returning here also skips
    // the hint and the button.
    if (model.isBlank() || TechShare.alreadySent(kind, model, car)) return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // While busy, dismissing is ignored and both buttons are disabled, which prevents a second
    // send during the request.
    var busy by remember { mutableStateOf(false) }
    HintText(reason)
    PButton(stringResource(R.string.hw_btn), { open = true }, Modifier.fillMaxWidth())
    if (open) {
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // The HTTP call runs on Dispatchers.IO, and the code that follows
                            // resumes in the composition scope where state can be updated.
                            val r = Stand.outcome(withContext(Dispatchers.IO) {
                                TechShare.send(ctx.applicationContext, kind, model, car, info)
                            })
                            // Success is decided only by Stand.outcome returning "ok".
                            val ok = r == "ok"
                            busy = false
                            Toast.makeText(ctx, ctx.getString(sendMsg(r, R.string.hw_sent)), Toast.LENGTH_LONG).show()
                            // On failure the dialog stays open so the user can retry.
                            if (ok) open = false
                        }
                    },
                    enabled = !busy
                ) {
                    // The confirm label switches to the sending text while the request runs.
                    Text(stringResource(if (busy) R.string.stand_sending else R.string.stand_send))
                }
            },
            dismissButton = {
                TextButton(onClick = { open = false }, enabled = !busy) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.hw_btn)) },
            text = {
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                    Text(stringResource(R.string.hw_explain))
                    Text(
                        stringResource(R.string.hw_exact),
                        Modifier.padding(top = 10.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.labelLarge
                    )
                    // Exactement ce qui sera transmis.
                    Text(
                        listOfNotNull(
                            "Appareil : $model",
                            car.takeIf { it.isNotBlank() }?.let { "Voiture : $it" },
                            info
                        ).joinToString("\n"),
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(8.dp))
                            .padding(8.dp),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
}

/** Propose le partage d'un rapport OBD si l'ECU est inconnu ou si des PID usuels manquent. */
@Composable
fun ObdTechShare(report: String) {
    // Read so that saveKnown or markSent recomposes this check.
    TechShare.tick.intValue
    if (report.isBlank()) return
    val model = TechShare.obdModel(report)
    // Uses the day's car when found; otherwise the only car if exactly one exists. With no match,
    // carText gets null and gives "".
    val car = TechShare.carText(Repo.car(ObdKnown.dayCarId) ?: Repo.data.cars.singleOrNull())
    // known() re-parses the stored templates on every recomposition.
    val unknown = !TechShare.isKnown("obd", model, TechShare.known())
    val missing = TechShare.missingUsual(report)
    // The share is offered only when the adapter is unknown or at least one usual PID is missing.
    if (!unknown && missing.isEmpty()) return
    // An unknown adapter takes precedence over the missing-PID reason, and the OBD service block
    // is appended after the filtered report.
    TechShareButton(
        "obd", model, car,
        TechShare.obdInfo(report) + HwServices.block("obd"),
        if (unknown) stringResource(R.string.hw_reason_obd)
        else stringResource(R.string.hw_reason_obd_car, missing.joinToString(", "))
    )
}
