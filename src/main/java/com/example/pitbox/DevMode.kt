/*
 * Pairs this phone with an admin server and drives a developer tab whose main content is a browser
 * for feedback tickets. DevMode holds the shared Compose state (paired flag, chosen pane, ticket
 * number for the new-ticket dialog) and keeps the session id, key and notice switch in Prefs.
 * Pairing, the notice switch and unpairing go through AdminApi, while listing, detail, status,
 * state and reply post JSON to one site endpoint and block, so the composables wrap them in
 * Dispatchers.IO. DevTabScreen picks the pane, and FeedbackPane reloads the list whenever the
 * filter or reload counter changes and opens FeedbackDetail for a tapped ticket. An action that
 * returns 200 marks the detail as changed, so closing it reloads the list only then; a background
 * ping posts a notice whose tap reaches fromIntent, which sets the dialog number and the tab.
 */
package com.example.pitbox

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dev mode: this phone's pairing with the admin server (session id, this phone's key, in-app
 * notices), the Dev tab's pane, and the feedback tickets read and handled in the "retours" pane.
 * The feedback calls go to the site's API with the session id and key, and block: callers run
 * them on Dispatchers.IO.
 */
object DevMode {
    /**
     * Compose state read by DevModeCard and DevTabScreen and written by load, pair and
     * clearPairing, so both screens recompose when pairing changes.
     */
    val paired = mutableStateOf(false)
    /**
     * Id of the pane the user last chose; DevTabScreen passes it through DevPanes.pick, which
     * decides the pane actually drawn.
     */
    val pane = mutableStateOf("circuits")
    /** Ticket number shown by DevNewHost; 0 = closed. */
    val window = mutableIntStateOf(0)

    /** Extra of the new-ticket notification: the ticket number. */
    const val EXTRA_NEW = "dev_new"
    /**
     * Relative endpoint that call hands to sitePost for every ticket request.
     */
    private const val API = "api/retours.php"

    /** List groups, in display order (see [group]). */
    val GROUPS = listOf("todo", "doing", "answered", "closed")

    /** One ticket of the list; journal and capture tell whether a log or a capture came with it. */
    data class Item(
        val n: Int, val type: String, val date: String, val debut: String, val lot: String,
        val lotRegle: String, val etat: String, val statut: String,
        val journal: Boolean, val capture: Boolean,
    )

    /** One ticket in full; journal and capture are only there when asked for (detail's part). */
    data class Detail(
        val n: Int, val type: String, val lot: String, val lotRegle: String, val etat: String,
        val statut: String, val texte: String, val reponse: String,
        val journal: String?, val capture: String?,
    )

    /** One page of tickets; suite is the cursor of the next page, null on the last one. */
    data class Page(val items: List<Item>, val suite: String?)

    /** A canned reply. */
    data class Model(val titre: String, val texte: String)

    /**
     * Kept in Prefs so it survives restarts; the server's answer to pair and setNotif overwrites
     * it, and clearPairing resets it to false.
     */
    var notifInApp: Boolean
        get() = Prefs.devNotif
        set(v) { Prefs.devNotif = v }
    /**
     * Session id from pairing; a blank value means not paired, as load and onPingBackground read
     * it.
     */
    val sid: String get() = Prefs.devSid
    fun setSid(v: String) { Prefs.devSid = v }
    /**
     * Key sent with every AdminApi and ticket call; only read here, nothing in this object writes
     * it.
     */
    val cert: String get() = Prefs.devCert

    /**
     * Rebuilds the paired state from the stored session id; an empty or whitespace-only sid gives
     * false.
     */
    fun load() { paired.value = sid.isNotBlank() }

    /** The pairing code as typed, letters and digits only; null unless 6 to 12 of them. */
    fun cleanCode(s: String): String? =
        s.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.takeIf { it.length in 6..12 }

    /**
     * Local reset only: forgets the session and turns in-app notices off without calling the
     * server; unpair adds the server call after it.
     */
    fun clearPairing() {
        setSid("")
        notifInApp = false
        paired.value = false
        RunLog.i("dev", "Appairage retiré")
    }

    /** Pairs this phone; "" when paired, else the error code. */
    suspend fun pair(code: String, name: String): String {
        // Example: "ab-12 cd 34" becomes "AB12CD34" (8 characters) and is sent; "ab1" is too
        // short, so "code" comes back without any network call.
        val c = cleanCode(code) ?: return "code"
        // The name is trimmed; on success the sid, notice flag and paired state are all set before
        // "" is returned, so callers see them together.
        return when (val r = AdminApi.nfPair(c, name.trim(), cert)) {
            is NfResult.Ok -> { setSid(r.sid); notifInApp = r.notifInApp; paired.value = true; "" }
            is NfResult.Err -> r.code
        }
    }

    /**
     * Asks the server to switch in-app notices. Any error result returns false and leaves the
     * stored flag as it was; on success the flag takes the server's value, which need not equal v.
     */
    suspend fun setNotif(v: Boolean): Boolean {
        val r = AdminApi.nfSetNotif(sid, v, cert) as? NfResult.Ok ?: return false
        notifInApp = r.notifInApp
        return true
    }

    suspend fun unpair() {
        // The sid is read before clearPairing blanks it, so the server call still names the old
        // session; local state is cleared first whatever the call then returns.
        val s = sid
        clearPairing()
        if (s.isNotBlank()) AdminApi.nfUnpair(s, cert)
    }

    /** The new-ticket notification's tap: opens the Dev tab on "retours" with the ticket's dialog. */
    fun fromIntent(intent: Intent) {
        // A missing extra reads as 0; zero and negative numbers are ignored.
        val n = intent.getIntExtra(EXTRA_NEW, 0)
        if (n <= 0) return
        // The extra is removed so handling the same intent again does not reopen the dialog; this
        // happens before the paired check, so it is dropped even when not paired.
        intent.removeExtra(EXTRA_NEW)
        if (!paired.value) return
        // A positive window makes DevNewHost show its dialog for ticket n, and "devfb" is handed
        // to GommeTips.go.
        window.intValue = n
        GommeTips.go.value = "devfb"
    }

    /** Newest ticket number from the background update check: notifies it once, while paired and
     *  with in-app notices on. */
    fun onPingBackground(ctx: Context, devNew: Int?) {
        // A null from the update check carries no ticket number, so nothing is done.
        val n = devNew ?: return
        // Needs a positive number, a stored session and in-app notices switched on.
        if (n <= 0 || sid.isBlank() || !notifInApp) return
        // Only numbers above the last one notified pass: with dev_new_seen at 41, a ping of 41 is
        // dropped and 42 notifies. The new value is stored before notifying, so a refused notice
        // is not retried for that number.
        if (n <= Prefs.sp.getInt("dev_new_seen", 0)) return
        Prefs.sp.edit().putInt("dev_new_seen", n).apply()
        val s = AppLocale.wrap(ctx)
        // The tap opens MainActivity with the number in EXTRA_NEW, which fromIntent reads;
        // SINGLE_TOP with CLEAR_TOP reuses a running activity at the top instead of stacking one,
        // and FLAG_UPDATE_CURRENT puts the new extra into an existing pending intent with this
        // request code.
        val open = PendingIntent.getActivity(ctx, 14,
            Intent(ctx, MainActivity::class.java).putExtra(EXTRA_NEW, n)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Posted on the Notifier.CH_SYNC channel; auto-cancel removes it once tapped.
        val notif = NotificationCompat.Builder(ctx, Notifier.CH_SYNC)
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(s.getString(R.string.dev_ping_title, n))
            .setContentText(s.getString(R.string.dev_ping_text))
            .setAutoCancel(true).setContentIntent(open).build()
        // A SecurityException from posting is caught and logged as refused, so it does not escape
        // into the background check that called this.
        try {
            // The id is fixed, so a later ping replaces the earlier notice rather than adding a
            // second one.
            ctx.getSystemService(NotificationManager::class.java)?.notify(1401, notif)
            RunLog.i("dev", "Nouveau retour n°$n signalé")
        } catch (_: SecurityException) {
            RunLog.w("dev", "Nouveau retour n°$n : notification refusée")
        }
    }

    // ─── feedback tickets ────────────────────────────────────────────────────

    private fun call(a: String, extra: JSONObject.() -> Unit = {}): SiteReply? = runCatching {
        // Every body carries the action "a", the sid and the key, then extra adds the action's own
        // fields. Any exception from sitePost is logged with its class name and becomes null, so
        // callers handle it like no reply.
        sitePost(API, JSONObject().put("a", a).put("sid", sid).put("cert", cert).apply(extra))
    }.onFailure { RunLog.w("dev", "Retours : $a → ${it.javaClass.simpleName}") }.getOrNull()

    /**
     * A reply counts only with HTTP 200 and a JSON body; a null reply or any other code gives
     * null.
     */
    private fun ok(r: SiteReply?): JSONObject? = r?.json?.takeIf { r.code == 200 }

    /**
     * Missing keys and JSON nulls both become "", whereas optString alone turns a JSON null into
     * the text "null".
     */
    private fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k)

    /** One page of tickets after the cursor [after] (null = first page), with an optional filter. */
    fun list(after: String?, filter: String?): Page? {
        // An empty string stands for no cursor and no filter in the request; a failed call makes
        // the whole page null.
        val o = ok(call("liste") { put("apres", after ?: ""); put("filtre", filter ?: "") }) ?: return null
        // A missing "items" array gives an empty page rather than a failure, and entries that are
        // not objects are skipped by mapNotNull.
        val a = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let {
                Item(it.optInt("n"), it.str("type"), it.str("date"), it.str("debut"), it.str("lot"),
                    it.str("lotRegle"), it.str("etat"), it.str("statut"),
                    it.optBoolean("journal"), it.optBoolean("capture"))
            }
        }
        // An empty or null "suite" becomes null, which marks the last page and hides the "more"
        // button in feedbackPaneContent.
        return Page(items, o.str("suite").ifEmpty { null })
    }

    /** Ticket [n]; [part] ("journal" or "capture") also brings that attachment. */
    fun detail(n: Int, part: String = ""): Detail? {
        // part is sent as "avec"; the default "" asks for no attachment.
        val o = ok(call("detail") { put("n", n); put("avec", part) }) ?: return null
        // The number falls back to the requested n when the reply has none; an empty journal or
        // capture becomes null, so null means it was not sent.
        return Detail(o.optInt("n", n), o.str("type"), o.str("lot"), o.str("lotRegle"), o.str("etat"),
            o.str("statut"), o.str("texte"), o.str("reponse"),
            o.str("journal").ifEmpty { null }, o.str("capture").ifEmpty { null })
    }

    /**
     * A failed call gives an empty list; models with blank text are dropped, so each one returned
     * has text to insert.
     */
    fun models(): List<Model> {
        val a = ok(call("modeles"))?.optJSONArray("modeles") ?: return emptyList()
        return (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let { Model(it.str("titre"), it.str("texte")) }
        }.filter { it.texte.isNotBlank() }
    }

    /**
     * Only the texts of models, in the same order.
     */
    fun modeles(): List<String> = models().map { it.texte }

    /** Sets a message's status; with [lot], sets a ticket's state instead (see [setEtat]). HTTP code. */
    fun status(n: Int, s: String, lot: String? = null): Int =
        if (lot != null) setEtat(n, s, lot) else code(call("statut") { put("n", n); put("statut", s) }, n, s)

    /**
     * Posts the "etat" action with the state and lot; the HTTP code, or 0 without a reply, is
     * logged and returned by code.
     */
    fun setEtat(n: Int, e: String, lot: String): Int =
        code(call("etat") { put("n", n); put("etat", e); put("lot", lot) }, n, e)

    /**
     * Posts the reply as "texte"; returns the HTTP code, or 0 when no reply came.
     */
    fun reply(n: Int, text: String): Int = code(call("reponse") { put("n", n); put("texte", text) }, n, "réponse")

    /**
     * 0 stands for no reply at all, whether from a network failure or an exception caught in call;
     * otherwise it is the server's code, and feedbackDetailAct treats only 200 as success.
     */
    private fun code(r: SiteReply?, n: Int, what: String): Int {
        val c = r?.code ?: 0
        RunLog.i("dev", "Retour n°$n : $what → $c")
        return c
    }

    /** The states a ticket of this type can be given. */
    fun choices(type: String): List<String> = when (type) {
        "bug" -> listOf("nouveau", "lu", "cours", "regle", "refusee")
        "idee" -> listOf("nouveau", "lu", "etude", "retenue", "faite", "refusee")
        "question" -> listOf("nouveau", "lu", "repondu")
        else -> emptyList()
    }

    /** The lot sent with state [e]: "regle" needs the typed lot (null without one), "faite" takes
     *  it if typed, the others none. */
    fun lotFor(e: String, lotTxt: String): String? = when (e) {
        "regle" -> lotTxt.trim().ifEmpty { null }
        "faite" -> lotTxt.trim()
        else -> ""
    }

    /**
     * Any type other than the three named ones, blank included, gets the fallback symbol.
     */
    fun typeIcon(type: String): String = when (type) {
        "bug" -> "\ud83d\udc1e"
        "idee" -> "\ud83d\udca1"
        "question" -> "\u2753"
        else -> "\u2709\ufe0f"
    }

    /** The group of [GROUPS] a ticket is listed in, from its state (or a message's status). */
    fun group(r: Item): String = when (r.etat.ifEmpty { r.statut }) {
        "", "nouveau", "lu" -> "todo"
        "repondu" -> "answered"
        "regle", "faite", "refusee", "fait", "rejete" -> "closed"
        else -> "doing"
    }

    /** "Aujourd'hui 14:05", "Hier 14:05", else the date and time; the text as is if unreadable. */
    fun prettyDate(iso: String, now: ZonedDateTime, todayW: String, yestW: String, is24: Boolean): String {
        // First tries a zoned ISO text, moved into now's zone; then a local one, where a space
        // between date and time is turned into 'T' and the time is taken as already in now's zone.
        // Text neither parser accepts is returned unchanged.
        val t = runCatching { ZonedDateTime.parse(iso).withZoneSameInstant(now.zone) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(iso.replace(' ', 'T')).atZone(now.zone) }.getOrNull()
            ?: return iso
        // Calendar days are compared in now's zone, so the labels follow the phone's local day.
        val d = t.toLocalDate()
        val today = now.toLocalDate()
        // The time pattern from PhoneTime follows the phone's 24-hour setting.
        val hm = t.format(DateTimeFormatter.ofPattern(PhoneTime.hm(is24)))
        // Other days use PhoneTime.dateHm, told whether the year differs from the current one.
        return when (d) {
            today -> "$todayW $hm"
            // Yesterday is the day before today's date, so 23:59 of the previous day reads as
            // yesterday whatever the hour now is.
            today.minusDays(1) -> "$yestW $hm"
            else -> t.format(DateTimeFormatter.ofPattern(PhoneTime.dateHm(d.year != today.year, is24)))
        }
    }
}

/**
 * Pairing card of the Dev tab: while unpaired it takes a code and a player name and pairs through
 * AdminApi; once paired it shows the notice switch and the unpair button, with the last result or
 * error text below.
 */
@Composable
fun DevModeCard() {
    // Coroutines launched here belong to the card's composition and end when the card leaves the
    // screen.
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Copies the stored flag once, at first composition; after that only server answers change it.
    val notif = remember { mutableStateOf(DevMode.notifInApp) }
    // Server error codes mapped to texts; a code missing from the map is shown as it came.
    val err = mapOf(
        "code" to androidx.compose.ui.res.stringResource(R.string.l316_bad_code),
        "rate" to androidx.compose.ui.res.stringResource(R.string.l316_rate),
        "refused" to androidx.compose.ui.res.stringResource(R.string.l316_refused),
        "offline" to androidx.compose.ui.res.stringResource(R.string.l316_offline),
    )
    // Read during composition because stringResource cannot be called from inside the coroutine
    // below.
    val okTxt = androidx.compose.ui.res.stringResource(R.string.l316_paired)
    PCard {
        CardTitle(androidx.compose.ui.res.stringResource(R.string.l316_title))
        if (!DevMode.paired.value) {
            HintText(androidx.compose.ui.res.stringResource(R.string.l316_hint))
            OutlinedTextField(
                value = code.value,
                onValueChange = { v -> code.value = v.uppercase().filter { c -> c.isLetterOrDigit() }.take(12) },
                label = { Text(androidx.compose.ui.res.stringResource(R.string.l316_code)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(40) },
                label = { Text(androidx.compose.ui.res.stringResource(R.string.l316_player)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            PButton(
                text = androidx.compose.ui.res.stringResource(R.string.l316_pair),
                onClick = {
                    busy.value = true
                    msg.value = ""
                    scope.launch {
                        // Same check as DevMode.pair; a rejected code shows the "code" text,
                        // clears busy and stops before any call.
                        val c = DevMode.cleanCode(code.value) ?: run {
                            msg.value = err["code"].orEmpty(); busy.value = false; return@launch
                        }
                        // Same pairing steps as DevMode.pair, done inline so the fields can be
                        // emptied and the success text shown.
                        when (val r = AdminApi.nfPair(c, name.value.trim(), DevMode.cert)) {
                            is NfResult.Ok -> {
                                DevMode.setSid(r.sid)
                                DevMode.notifInApp = r.notifInApp
                                DevMode.paired.value = true
                                // Fields are emptied only on success; after an error they keep the
                                // input for another try.
                                code.value = ""; name.value = ""
                                msg.value = okTxt
                            }
                            else -> msg.value = err[(r as NfResult.Err).code] ?: r.code
                        }
                        // busy is cleared after both outcomes, so the button can be pressed again.
                        busy.value = false
                    }
                },
                enabled = !busy.value && DevMode.cleanCode(code.value) != null,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            HintText(androidx.compose.ui.res.stringResource(R.string.l316_on))
            // The switch does not move on its own: notif takes the server's value on success, and
            // on an error it goes back to the stored flag while the error text shows.
            SwitchRow(androidx.compose.ui.res.stringResource(R.string.l316_notif), checked = notif.value, onChange = { v ->
                scope.launch {
                    when (val r = AdminApi.nfSetNotif(DevMode.sid, v, DevMode.cert)) {
                        is NfResult.Ok -> { DevMode.notifInApp = r.notifInApp; notif.value = r.notifInApp }
                        else -> { msg.value = err[(r as NfResult.Err).code] ?: r.code; notif.value = DevMode.notifInApp }
                    }
                }
            }, hint = androidx.compose.ui.res.stringResource(R.string.l316_notif_hint))
            PSecondaryButton(
                androidx.compose.ui.res.stringResource(R.string.l316_unpair),
                onClick = {
                    scope.launch {
                        // Read before clearPairing blanks it, the same order as DevMode.unpair.
                        val sid = DevMode.sid
                        DevMode.clearPairing()
                        if (sid.isNotBlank()) AdminApi.nfUnpair(sid, DevMode.cert)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Shows the last pairing or error text; it stays while the card remains composed.
        if (msg.value.isNotEmpty()) HintText(msg.value)
    }
}

/**
 * Feedback pane: loads the ticket list on IO, draws it through feedbackPaneContent and opens
 * FeedbackDetail for the tapped ticket, reloading after a change.
 */
@Composable
fun FeedbackPane() {
    val ctx = LocalContext.current
    // Interdit captures et aperçu de la fenêtre tant que le panneau est affiché.
    DisposableEffect(Unit) { val w = (ctx as? android.app.Activity)?.window
        // The window is looked up once; when the context is not an Activity, w is null and neither
        // call does anything.
        w?.addFlags(WindowManager.LayoutParams.FLAG_SECURE); onDispose { w?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) } }
    val items = remember { mutableStateOf<List<DevMode.Item>>(emptyList()) }
    val suite = remember { mutableStateOf<String?>(null) }
    val filter = remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the spinner instead of the "none" hint before anything
    // has loaded.
    val busy = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    // Number of the ticket whose detail dialog is open; null when none is.
    val open = remember { mutableStateOf<Int?>(null) }
    // Incrémenté à la fermeture du détail : relance le chargement de la liste.
    val reload = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Runs again whenever the filter or the reload counter changes; Compose cancels a running load
    // when a key changes, so only the newest result is written.
    LaunchedEffect(filter.value, reload.value) {
        busy.value = true
        // listAllPages receives the filter state itself and runs off the main thread.
        val p = withContext(Dispatchers.IO) { listAllPages(filter) }
        // A null result sets failed and empties the list; suite keeps the next cursor for the
        // "more" button.
        failed.value = (p == null)
        items.value = p?.items ?: emptyList()
        suite.value = p?.suite
        busy.value = false
    }

    // Whether the closed group is unfolded; it starts folded.
    val showClosed = remember { mutableStateOf(false) }
    val todayW = stringResource(R.string.l349_today)
    val yestW = stringResource(R.string.l349_yesterday)
    // Taken at each recomposition, so the today and yesterday labels move with the clock only when
    // the pane recomposes.
    val now = java.time.ZonedDateTime.now()

    ScreenColumn { feedbackPaneContent(busy, failed, items, showClosed, open, now, todayW, yestW, suite, scope, filter, reload) }

    // The dialog is drawn while open holds a number; closing clears it and bumps reload only when
    // something changed, which restarts the load above.
    open.value?.let { n -> FeedbackDetail(n) { changed -> open.value = null; if (changed) reload.intValue++ } }
}

/**
 * Message status keys to labels; any other key, "cours" included, falls back to the "new" label.
 */
@Composable
private fun statutName(s: String): String = stringResource(when (s) {
    "nouveau" -> R.string.l316_st_new
    "lu" -> R.string.l316_st_read
    "en_cours" -> R.string.l316_st_doing
    "fait" -> R.string.l316_st_done
    "rejete" -> R.string.l316_st_rejected
    else -> R.string.l316_st_new
})

/**
 * Ligne d'un débrief dans la liste : icône du type, date (pastille et gras
 * si récent), début du compte rendu, n° / lot, et marqueurs journal / capture.
 */
@Composable
internal fun FeedbackRow(
    r: DevMode.Item,
    fresh: Boolean,
    now: ZonedDateTime?,
    todayW: String,
    yestW: String,
) {
    // Row layout: type symbol on the left, the text column taking the remaining width, attachment
    // markers on the right.
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
        Text(
            DevMode.typeIcon(r.type),
            Modifier.padding(end = 10.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (fresh) {
                    // The dot and bold text mark tickets whose state, or status when the state is
                    // empty, is "nouveau".
                    Text("\u25cf ", color = Color(0xFFD93A32))
                }
                Text(
                    DevMode.prettyDate(r.date, now!!, todayW, yestW, PhoneTime.is24()),
                    fontWeight = if (fresh) FontWeight.Bold else FontWeight.Normal,
                )
            }
            // The start of the text is cut to two lines with an ellipsis.
            Text(
                r.debut,
                fontWeight = if (fresh) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Ticket number and lot, with an arrow and the fix lot added only when lotRegle is
            // set.
            HintText(
                "n\u00b0 ${r.n} \u00b7 ${r.lot}" +
                    if (r.lotRegle.isNotEmpty()) " \u2192 ${r.lotRegle}" else ""
            )
        }
        // Each marker appears only when its flag is set; with neither the text is empty.
        Text(
            (if (r.journal) "\ud83d\udcc4" else "") + (if (r.capture) "\ud83d\uddbc" else ""),
            Modifier.padding(start = 6.dp),
        )
    }
}

/** Applique le filtre `s` en tâche de fond. */
internal fun applyFeedbackFilter(
    scope: CoroutineScope,
    s: String,
    filter: MutableState<String?>,
    items: MutableState<List<DevMode.Item>>,
    suite: MutableState<String?>,
) {
    // Launched without waiting for the result; loadFeedbackPane gets the states it updates.
    scope.launch { loadFeedbackPane(s, filter, items, suite) }
}

/** Force un rechargement de la liste. */
internal fun bumpFeedbackReload(reload: MutableIntState) {
    // Any new value restarts the list load in FeedbackPane, since reload is one of its effect
    // keys.
    reload.intValue = reload.intValue + 1
}

/**
 * Fermeture de la fiche : `changed` dit si elle a vraiment changé quelque
 * chose, pour ne recharger que dans ce cas.
 */
internal fun onFeedbackClosed(open: MutableState<Int?>, reload: MutableIntState, changed: Boolean) {
    // Clearing open takes FeedbackDetail out of composition.
    open.value = null
    if (changed) {
        reload.intValue = reload.intValue + 1
    }
}

/**
 * Полноэкранный диалог отчёта №[n]. [onClose] получает `true`, если отчёт был изменён
 * (хотя бы одно действие вернуло 200).
 */
@Composable
private fun FeedbackDetail(n: Int, onClose: (Boolean) -> Unit) {
    // Full-screen detail of ticket n; its scope belongs to the dialog, so actions started here end
    // when it closes.
    val scope = rememberCoroutineScope()
    // Null until the detail has loaded; the content shows a spinner meanwhile.
    val d = remember { mutableStateOf<DevMode.Detail?>(null) }
    // Attachment text shown under the two see buttons; an empty value hides its box.
    val extra = remember { mutableStateOf("") }
    val models = remember { mutableStateOf(emptyList<DevMode.Model>()) }
    val reply = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    // Turns true once any action returns 200 and is handed to onClose.
    val changed = remember { mutableStateOf(false) }
    // Both texts are read during composition so feedbackDetailAct can show them from its
    // coroutine.
    val sent = stringResource(R.string.l316_sent)
    val fail = stringResource(R.string.l316_offline)

    // Keyed on n; the detail loads first and the canned replies after it, both on IO. A failed
    // detail leaves d null and the spinner on screen.
    LaunchedEffect(n) {
        d.value = withContext(Dispatchers.IO) { DevMode.detail(n) }
        models.value = withContext(Dispatchers.IO) { DevMode.models() }
    }

    // Dismissing by back or outside tap reports changed just as the close button does.
    Dialog(
        onDismissRequest = { onClose(changed.value) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Fills the screen because the platform's default dialog width is switched off.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            feedbackDetailContent(n, scope, sent, fail, onClose, changed, d, extra, msg, models, reply)
        }
    }
}

/** Выполняет [block] в IO; код 200 — «отправлено» и отметка об изменении, иначе — «нет сети». */
internal fun feedbackDetailAct(
    scope: CoroutineScope, sent: String, fail: String,
    msg: MutableState<String>, changed: MutableState<Boolean>, block: () -> Int,
) {
    // The scope belongs to the detail's composition, so closing the dialog cancels a pending
    // action before its result is shown.
    scope.launch {
        // block runs on IO because DevMode calls block; 0 or any code other than 200 shows the
        // failure text.
        val c = withContext(Dispatchers.IO) { block() }
        msg.value = if (c == 200) sent else fail
        // changed only ever goes to true, so one success is enough for closing to reload the list.
        if (c == 200) changed.value = true
    }
}

// Body of the feedback detail screen: header with close button, ticket details,
// status editing, reply form and send button.
@Composable
fun feedbackDetailContent(
    n: Int,
    scope: CoroutineScope,
    sent: String,
    fail: String,
    onClose: (Boolean) -> Unit,
    changedState: MutableState<Boolean>,
    detailState: MutableState<DevMode.Detail?>,
    extraState: MutableState<String>,
    msgState: MutableState<String>,
    modelsState: MutableState<List<DevMode.Model>>,
    replyState: MutableState<String>,
) {
    // safeDrawingPadding keeps the content clear of system bars, and the whole column scrolls.
    Column(modifier = Modifier
        .fillMaxSize()
        .safeDrawingPadding()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("n° $n",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f))
            // Reports changed to onClose like a dismissal does.
            TextButton(
                onClick = closeAction(onClose, changedState),
                content = { Text(stringResource(R.string.l316_close)) },
            )
        }
        val detail = detailState.value
        // A spinner is shown until the detail arrives; the close button works meanwhile.
        if (detail == null) {
            CircularProgressIndicator()
        } else {
            HintText("${detail.lot} · ${statutName(detail.statut)}")
            Text(detail.texte)
            if (detail.reponse.isNotBlank()) {
                HintText(stringResource(R.string.l316_prev_reply))
                Text(detail.reponse, style = MaterialTheme.typography.bodySmall)
            }
            // Both buttons write into extraState: one with the log, one through loadCaptureSize.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                seeButtons(scope, n, extraState)
            }
            if (extraState.value.isNotEmpty()) {
                Column(modifier = Modifier
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState())) {
                    // At most 60000 characters, in a monospace box that scrolls within 300 dp.
                    Text(extraState.value.take(60000),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace)
                }
            }
            // Remembered per ticket and seeded with the stored fix lot; statusChips reads it to
            // build the lot it sends.
            val slateState = remember(n) { mutableStateOf(detail.lotRegle) }
            // Current state with its fix lot, when the ticket has a state.
            if (detail.etat.isNotEmpty()) {
                HintText(etatName(detail.etat)
                    + if (detail.lotRegle.isNotEmpty()) " · ${detail.lotRegle}" else "")
            }
            // A blank type marks a plain message: it gets the status buttons, while typed tickets
            // get the state chips below.
            if (detail.type.isBlank()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    actionButtons(scope, sent, fail, n, msgState, changedState)
                }
            }
            // Example: "question" allows nouveau, lu and repondu, so no lot field appears; "bug"
            // includes "regle" and gets it.
            val allowed = if (detail.type.isBlank()) listOf() else DevMode.choices(detail.type)
            if ("regle" in allowed || "faite" in allowed) {
                OutlinedTextField(
                    value = slateState.value,
                    onValueChange = lotChange(slateState),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.l316_pit_slate)) },
                )
            }
            if (allowed.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    statusChips(allowed, scope, sent, fail, n, slateState, msgState, changedState)
                }
            }
            if (modelsState.value.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FeedbackChips(modelsState, replyState)
                }
            }
            // Edits go through feedbackReplyChanged, capped at 4000 characters, and the counter
            // below shows the length.
            OutlinedTextField(
                value = replyState.value,
                onValueChange = { text -> feedbackReplyChanged(replyState, text) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.l316_icon_msg)) },
                supportingText = { FeedbackCounter(replyState) },
                minLines = 3,
            )
            val sendLabel = stringResource(R.string.l316_send)
            // Disabled while the reply is blank.
            PButton(text = sendLabel,
                onClick = { sendFeedback(replyState, n, scope, sent, fail, msgState, changedState) },
                modifier = Modifier.fillMaxWidth(),
                enabled = replyState.value.isNotBlank())
        }
        // Result of the last action, the sent or the failure text.
        if (msgState.value.isNotEmpty()) {
            HintText(msgState.value)
        }
    }
}

// Fermeture : transmet à l'appelant si le feedback a été modifié
fun closeAction(onClose: (Boolean) -> Unit, changed: MutableState<Boolean>): () -> Unit = { onClose(changed.value) }

/**
 * Two buttons writing into extra, one via devModeFeedbackExtra and one via loadCaptureSize; their
 * click lambdas are remembered per scope and ticket.
 */
@Composable
fun FlowRowScope.seeButtons(scope: CoroutineScope, n: Int, extra: MutableState<String>) {
    PSecondaryButton(stringResource(R.string.l316_see_log), onClick = remember(scope, n) { { scope.launch { devModeFeedbackExtra(n, extra) } } })
    PSecondaryButton(stringResource(R.string.l316_see_shot), onClick = remember(scope, n) { { scope.launch { loadCaptureSize(n, extra) } } })

}

// Le numéro de lot saisi est limité à 6 caractères
fun lotChange(lotTxt: MutableState<String>): (String) -> Unit = { lotTxt.value = it.take(6) }

/**
 * Five status buttons for a plain message; each calls DevMode.status without a lot, so the
 * "statut" action is sent through feedbackDetailAct.
 */
@Composable
fun FlowRowScope.actionButtons(scope: CoroutineScope, sent: String, fail: String, n: Int, msg: MutableState<String>, changed: MutableState<Boolean>) {
    PSecondaryButton(stringResource(R.string.l316_mark_read), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "lu") } } })
    PSecondaryButton(stringResource(R.string.l316_mark_unread), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "nouveau") } } })
    PSecondaryButton(statutName("en_cours"), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "en_cours") } } })
    PSecondaryButton(statutName("fait"), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "fait") } } })
    PSecondaryButton(statutName("rejete"), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "rejete") } } })
}
/**
 * One button per allowed state; the lot is computed from the typed text on each recomposition and
 * is a remember key, so a click always sends the current lot.
 */
@Composable
fun FlowRowScope.statusChips(ch: List<String>, scope: CoroutineScope, sent: String, fail: String, n: Int, lotTxt: MutableState<String>, msg: MutableState<String>, changed: MutableState<Boolean>) {
    ch.forEach { e ->
        // Sans numéro saisi, le numéro de version affiché reste le placeholder « … ».
        val lot = DevMode.lotFor(e, lotTxt.value)
        // Example: for "regle" with an empty field lotFor gives null, so the button is disabled
        // and its label shows "…"; typing "A12" gives lot "A12" and enables it. For "faite" an
        // empty field gives "", which stays enabled.
        PSecondaryButton(if (e == "regle") stringResource(R.string.l347_fixed_in, lotTxt.value.ifBlank { "…" }) else etatName(e), onClick = remember(lot, scope, sent, fail, n, e) { { if (lot != null) feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, e, lot) } } }, enabled = lot != null)
    }
}

/**
 * Dev tab: a pane selector once paired, then the pane chosen through DevPanes.
 */
@Composable
fun DevTabScreen() {
    val paire = DevMode.paired.value
    // DevPanes.pick gets the wanted pane, the paired flag and the contributor flag and returns the
    // pane to draw.
    val pane = DevPanes.pick(DevMode.pane.value, paire, CircuitShare.contributor)
    Column(modifier = Modifier.fillMaxSize()) {
        // Sélecteur de volet, affiché seulement une fois appairé.
        if (paire) {
            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Every id DevPanes.list returns needs a label in this map, since getValue fails
                // on a missing key.
                val libelles = mapOf(
                    "circuits" to stringResource(R.string.l316_pane_circuits),
                    "retours" to stringResource(R.string.l316_pane_fb),
                    "courbes" to stringResource(R.string.l367_pane),
                )
                // Le registre décide des volets que l'onglet montre.
                ChoiceRow(
                    DevPanes.list(paire, CircuitShare.contributor)
                        .map { id -> id to libelles.getValue(id) },
                    pane,
                    { DevMode.pane.value = it },
                )
            }
        }
        // Tout autre volet retombe sur les circuits.
        when (pane) {
            "retours" -> FeedbackPane()
            "courbes" -> CurvesTrialPane()
            else -> CircuitsDevScreen()
        }
    }
}

/** Dialogue de création d'une fenêtre de discussion, ouvert tant que
 * DevMode.window est positif. */
@Composable
fun DevNewHost() {
    // Shown only for a positive number; both buttons and any dismissal set it back to 0, which
    // hides the dialog on the next composition.
    val idx = DevMode.window.intValue
    if (idx <= 0) return
    AlertDialog(
        onDismissRequest = { DevMode.window.intValue = 0 },
        title = { Text(stringResource(R.string.l316_new, idx)) },
        text = { Text(stringResource(R.string.l316_first_hint)) },
        confirmButton = {
            TextButton(onClick = { DevMode.window.intValue = 0 }) {
                Text(stringResource(R.string.l146_val_ok))
            }
        },
        dismissButton = {
            TextButton(onClick = { DevMode.window.intValue = 0 }) {
                Text(stringResource(android.R.string.cancel))
            }
        },
    )
}

/** Les états dans la langue de l'utilisateur, jamais la clé serveur. */
@Composable
private fun etatName(e: String): String = stringResource(
    when (e) {
        "nouveau" -> R.string.l316_mark_unread
        "cours" -> R.string.l347_e_cours
        "regle" -> R.string.l347_e_regle
        "refusee" -> R.string.l347_e_refusee
        "lu" -> R.string.l316_mark_read
        "etude" -> R.string.l347_e_etude
        "retenue" -> R.string.l347_e_retenue
        "faite" -> R.string.l347_e_faite
        "repondu" -> R.string.l347_e_repondu
        else -> R.string.l316_st_new
    }
)

// Feedback pane content: title, loading / offline / empty hints, the items grouped by state
// (the "closed" group folds open and shut), and the "more" and "refresh" buttons.
// Rows are drawn by FeedbackRow; "more" goes through applyFeedbackFilter, "refresh" through
// bumpFeedbackReload.
@Composable
private fun feedbackPaneContent(
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    items: MutableState<List<DevMode.Item>>,
    showClosed: MutableState<Boolean>,
    open: MutableState<Int?>,
    now: ZonedDateTime,
    todayW: String,
    yestW: String,
    suite: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    filter: MutableState<String?>,
    reload: MutableIntState,
) {
    // Each hint depends on busy and failed, so at most one of spinner, offline message and "none"
    // shows at a time.
    ScreenTitle(stringResource(R.string.l316_pane_fb))
    if (busy.value) {
        androidx.compose.material3.CircularProgressIndicator()
    }
    // The offline message only shows once loading has finished.
    if (failed.value && !busy.value) {
        GommeMsg(stringResource(R.string.l316_offline), Mood.CALM)
    }
    // "None" only follows a load that succeeded and returned nothing.
    if (!busy.value && !failed.value && items.value.isEmpty()) {
        HintText(stringResource(R.string.l316_none))
    }
    // groupBy keeps list order within each group; GROUPS sets the order of the groups, and empty
    // groups are skipped.
    val by = items.value.groupBy(DevMode::group)
    DevMode.GROUPS.forEach { g ->
        val gitems = by[g].orEmpty()
        if (gitems.isNotEmpty()) {
            // The title takes the group's item count as its format argument.
            val title = stringResource(
                when (g) {
                    "answered" -> R.string.l349_g_answered
                    "todo" -> R.string.l349_g_todo
                    "doing" -> R.string.l349_g_doing
                    else -> R.string.l349_g_closed
                },
                gitems.size,
            )
            // The closed group's header is a button that folds and unfolds it; the arrow shows
            // which.
            if (g == "closed") {
                androidx.compose.material3.TextButton(
                    onClick = { showClosed.value = !showClosed.value },
                ) {
                    androidx.compose.material3.Text(
                        (if (showClosed.value) "▾ " else "▸ ") + title,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The closed group only lists its items while unfolded.
                if (!showClosed.value) return@forEach
            } else {
                androidx.compose.material3.Text(
                    title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            gitems.forEach { r ->
                val fresh = (r.etat.ifEmpty { r.statut }) == "nouveau"
                // Tapping a card sets open, which makes FeedbackPane draw the detail for that
                // ticket.
                ClickCard(onClick = { open.value = r.n }) { FeedbackRow(r, fresh, now, todayW, yestW) }
            }
        }
    }
    // "More" appears only while a next-page cursor exists.
    val s = suite.value
    if (s != null) {
        PSecondaryButton(
            stringResource(R.string.l316_more),
            onClick = { applyFeedbackFilter(scope, s, filter, items, suite) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Refresh is always shown and bumps the reload counter.
    PSecondaryButton(
        stringResource(R.string.l316_refresh),
        onClick = { bumpFeedbackReload(reload) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Returns setEtat's HTTP code unchanged.
 */
private fun updateEtat(n: Int, e: String, lot: String): Int = DevMode.setEtat(n, e, lot)

/**
 * One chip per canned reply text; tapping appends it to the reply. selected is always false, so
 * the chips act as buttons.
 */
@Composable
private fun FlowRowScope.FeedbackChips(models: MutableState<List<DevMode.Model>>, reply: MutableState<String>) {
    for (m in feedbackDetailModels(models)) {
        // remember(m) keeps one click lambda per text across recompositions.
        val onClick = remember(m) { { appendFeedbackChip(m, reply) } }
        FilterChip(
            selected = false,
            onClick = onClick,
            label = { FeedbackChipLabel(m) },
        )
    }
}

// Appends the chip text to the reply, separated by a space, capped at 4000 characters.
private fun appendFeedbackChip(m: String, reply: MutableState<String>) =
    setFeedbackReply(reply, (feedbackReply(reply).trimEnd() + (if (feedbackReply(reply).isBlank()) "" else " ") + m).take(4000))

/**
 * The label is cut to 40 characters plus "…" when longer; the full text is what gets appended.
 */
@Composable
private fun FeedbackChipLabel(m: String) {
    Text(m.take(40) + if (m.length > 40) "…" else "")
}

/**
 * Pasted text over 4000 characters is cut rather than refused.
 */
private fun feedbackReplyChanged(reply: MutableState<String>, it: String) = setFeedbackReply(reply, it.take(4000))

@Composable
private fun FeedbackCounter(reply: MutableState<String>) {
    // The count matches the 4000-character cap applied on every edit and chip append.
    Text("${feedbackReply(reply).length} / 4000")
}

private fun sendFeedback(
    reply: MutableState<String>, n: Int, scope: CoroutineScope,
    sent: String, fail: String, msg: MutableState<String>, changed: MutableState<Boolean>,
) {
    // Read into a local, so the lambda sends the text as it was at send time; the field is
    // emptied at once and the text put back when the server did not accept it.
    val r = feedbackReply(reply)
    setFeedbackReply(reply, "")
    feedbackDetailAct(scope, sent, fail, msg, changed) {
        // The text is put back only when the field is still empty, so anything typed after sending
        // is kept; this runs inside block on IO, before the result text is set.
        feedbackReplyResult(n, r).also { c -> if (c != 200 && feedbackReply(reply).isEmpty()) setFeedbackReply(reply, r) }
    }
}

private fun feedbackReplyResult(n: Int, r: String): Int = DevMode.reply(n, r)

/**
 * Texts of the canned replies, in list order.
 */
private fun feedbackDetailModels(models: MutableState<List<DevMode.Model>>): List<String> = models.value.map { it.texte }

private fun feedbackReply(reply: MutableState<String>): String = reply.value

private fun setFeedbackReply(reply: MutableState<String>, v: String) { reply.value = v }
