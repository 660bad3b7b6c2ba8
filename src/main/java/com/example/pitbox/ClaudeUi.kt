/*
 * Builds the Compose screens for the Claude assistant: a settings card, a day card that opens the
 * chat, and the chat screen itself. Every settings edit is written straight to Prefs, so there is
 * no save step, and the chat reads those values again on each request. The chat keeps its messages
 * in Compose state and saves them with ClaudeChat.save once before and again after each
 * ClaudeApi.ask call. Error kinds are mapped to text by claudeError. Replies are shown through
 * richText and inlineMarks, which turn a small Markdown subset into styled text, and sourcesText
 * turns web sources into tappable links.
 */
package com.example.pitbox

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Maps an error kind string, from a ClaudeApi.Result.Err or the key test, to its localized
 * message; any kind not listed falls back to cl_err_other.
 */
@Composable fun claudeError(kind: String): String = stringResource(when (kind) {
    "nokey" -> R.string.cl_err_nokey; "tester_off" -> R.string.l324_off
    "tester_budget" -> R.string.l324_budget; "key" -> R.string.cl_err_key
    "balance" -> R.string.cl_err_balance
    "budget" -> R.string.cl_err_budget; "rate" -> R.string.cl_err_rate
    "busy" -> R.string.cl_err_busy; "net" -> R.string.cl_err_net
    "nosearch" -> R.string.cl_err_nosearch
    "tester_busy" -> R.string.l324_busy
    "tester_site" -> R.string.l324_site
    else -> R.string.cl_err_other
})

/** Clé + modèle (+ prix par défaut) + prix saisissables + garde-fou + test + auto-résumé. */
@Composable fun ClaudeCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from Prefs; each keystroke writes Prefs.claudeKey, so the stored key always
    // matches the field.
    var key by remember { mutableStateOf(Prefs.claudeKey) }
    var model by remember { mutableStateOf(Prefs.claudeModel) }
    // Keyed on model, so selecting another model re-creates both price fields from that model's
    // stored prices instead of keeping the old text.
    var pin by remember(model) { mutableStateOf(Prefs.claudePrice(model, false).toString()) }
    var pout by remember(model) { mutableStateOf(Prefs.claudePrice(model, true).toString()) }
    // A stored amount of zero or less shows an empty field rather than "0.0".
    var loaded by remember { mutableStateOf(if (Prefs.claudeLoaded > 0) Prefs.claudeLoaded.toString() else "") }
    // Kept as MutableState objects, not only delegates, so runClaudeTest can receive them and
    // update them from its coroutine.
    val testState = remember { mutableStateOf("") }; val testingState = remember { mutableStateOf(false) }
    var test by testState; var testing by testingState
    PCard {
        CardTitle(stringResource(R.string.cl_title))
        HintText(stringResource(R.string.cl_intro))
        OutlinedTextField(value = key, onValueChange = { key = it; Prefs.claudeKey = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("API key") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        HintText(stringResource(R.string.cl_key_hint))
        // Reads Prefs.claudeKey rather than the local field; both stay equal because every edit
        // writes through.
        if (ClaudeTester.on) HintText(stringResource(R.string.l325_tester_on,
            "%.2f".format(ClaudeTester.left), "%.2f".format(ClaudeTester.cap)))
        else if (Prefs.claudeKey.isBlank()) HintText(stringResource(R.string.l325_tester_need))
        HintText(stringResource(R.string.cl_model))
        ChoiceRow(ClaudeApi.MODELS.map { it.id to it.name }, model) {
            model = it; Prefs.claudeModel = it
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The field keeps whatever was typed, but the price is stored only when the text
            // parses after comma→dot: "3,5" stores 3.5, while "abc" leaves the stored price
            // unchanged.
            NumField(pin, { pin = it
                it.replace(',', '.').toDoubleOrNull()?.let { v -> Prefs.setClaudePrice(model, false, v) }
            }, stringResource(R.string.cl_price_in), Modifier.weight(1f))
            NumField(pout, { pout = it
                it.replace(',', '.').toDoubleOrNull()?.let { v -> Prefs.setClaudePrice(model, true, v) }
            }, stringResource(R.string.cl_price_out), Modifier.weight(1f))
        }
        HintText(stringResource(R.string.cl_price_hint))
        // Unlike the prices, empty or unparseable input stores 0.0, which switches the line below
        // to the spent-only text.
        NumField(loaded, { loaded = it; Prefs.claudeLoaded = it.replace(',', '.').toDoubleOrNull() ?: 0.0 },
            stringResource(R.string.cl_loaded), Modifier.fillMaxWidth())
        val spent = Prefs.claudeSpent
        // The remaining-credit version is shown only when a loaded amount above zero is set; spent
        // uses three decimals and the remainder two.
        Text(if (Prefs.claudeLoaded > 0) stringResource(R.string.cl_spent_left,
            "%.3f".format(spent), "%.2f".format(ClaudeBudget.left()))
            else stringResource(R.string.cl_spent, "%.3f".format(spent)), fontWeight = FontWeight.SemiBold)
        HintText(stringResource(R.string.cl_console_hint))
        ButtonRow {
            // Clears only the spent counter and alert count; the loaded amount stays, so the
            // remainder restarts from the full credit.
            PSecondaryButton(stringResource(R.string.cl_reset), {
                Prefs.claudeSpent = 0.0; Prefs.claudeAlerts = 0
                RunLog.i("claude", "Compteur de dépense remis à zéro (nouveau crédit)")
            })
            // testing is set before the launch so the button disables and relabels at once; it
            // also stays disabled while the local key is blank.
            PButton(stringResource(if (testing) R.string.cl_testing else R.string.cl_test),
                { testing = true; scope.launch { runClaudeTest(ctx, testState, testingState) } },
                enabled = !testing && key.isNotBlank())
        }
        // "ok" means success; any other non-empty value is treated as an error kind.
        if (test.isNotEmpty())
            HintText(if (test == "ok") stringResource(R.string.cl_test_ok) else claudeError(test))
        var auto by remember { mutableStateOf(Prefs.claudeAuto) }
        var dayB by remember { mutableStateOf(Prefs.claudeDayBudget.toString()) }
        var delay by remember { mutableStateOf(Prefs.claudeMinDelayMin.toString()) }
        SwitchRow(stringResource(R.string.auto_on), auto, { auto = it; Prefs.claudeAuto = it },
            stringResource(R.string.auto_hint))
        // The daily budget and delay fields appear only while auto mode is on; the delay accepts
        // whole numbers only, so "2.5" is not stored.
        if (auto) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                NumField(dayB, { dayB = it
                    it.replace(',', '.').toDoubleOrNull()?.let { v -> Prefs.claudeDayBudget = v }
                }, stringResource(R.string.auto_day_budget), Modifier.weight(1f))
                NumField(delay, { delay = it; it.toIntOrNull()?.let { v -> Prefs.claudeMinDelayMin = v } },
                    stringResource(R.string.auto_delay), Modifier.weight(1f))
            }
            HintText(stringResource(R.string.auto_today, "%.3f".format(Prefs.claudeDaySpent)))
        }
        // Plafond de recherches web par question.
        val sMax = remember { mutableStateOf(Prefs.claudeSearchMax) }
        Text(stringResource(R.string.cl_web_max_title), fontWeight = FontWeight.SemiBold)
        ChoiceRow((1..5).map { it to it.toString() }, sMax.value) {
            sMax.value = it; Prefs.claudeSearchMax = it
        }
        // The cost shown is the cap times 0.01 with two decimals; a cap of 3 gives "0.03".
        HintText(stringResource(R.string.cl_web_max_hint, "%.2f".format(sMax.value * 0.01)))
    }
}

@Composable fun ClaudeDayCard(onOpen: (String?) -> Unit) {
    PCard {
        CardTitle(stringResource(R.string.cl_chat_title))
        HintText(stringResource(if (claudeUsable) R.string.cl_day_hint else R.string.cl_err_nokey))
        PButton(stringResource(R.string.cl_open), { onOpen(null) }, Modifier.fillMaxWidth())
        // Resolved during composition because stringResource cannot be called inside the click
        // lambda.
        val ask = stringResource(R.string.cl_debrief_ask)
        PSecondaryButton(stringResource(R.string.cl_debrief), { onOpen(ask) }, Modifier.fillMaxWidth())
    }
}

@Composable fun ClaudeChatScreen(dayId: String, onBack: () -> Unit, initial: String? = null) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    // Reloads the saved conversation whenever dayId changes.
    var msgs by remember(dayId) { mutableStateOf(ClaudeChat.load(ctx, dayId)) }
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    fun send(text: String, web: Boolean = false) {
        // Blank input and any call while a request is running are ignored, so quick double taps or
        // suggestion buttons cannot start overlapping requests.
        val t = text.trim(); if (t.isEmpty() || busy) return
        // searches = 1 on a web question makes the user line show the magnifier prefix.
        val withUser = msgs + ClaudeChat.Msg("user", t, System.currentTimeMillis(), searches = if (web) 1 else 0)
        msgs = withUser
        input = ""; err = ""; busy = true
        // Saved before the request, so the question is kept even if the call fails or the screen
        // is left.
        ClaudeChat.save(ctx, dayId, withUser)
        scope.launch {
            // Blank messages, such as empty replies, are dropped, then the last 20 are kept: 25
            // messages with one blank leave 24, of which the last 20 are sent.
            val history = withUser.filter { it.text.isNotBlank() }.takeLast(20).map { it.role to it.text }
            // A max of 0 asks for no web search; only web sends use the configured cap.
            val max = if (web) Prefs.claudeSearchMax else 0
            // Without an app language set, the device language is used.
            val lang = Prefs.lang.ifEmpty { Locale.getDefault().language }
            val system = ClaudeContext.system(lang) + (if (web) "\n" + ClaudeContext.webLine(max) else "")
            // Debrief = texte du jour rattaché à cette discussion (dayId).
            val daily = withContext(Dispatchers.IO) { ClaudeContext.forDay(ctx, dayId) }
            when (val r = ClaudeApi.ask(ctx, system, daily, history, max = max)) {
                is ClaudeApi.Result.Ok -> {
                    // The list is rebuilt from withUser, the snapshot taken at send time, plus the
                    // reply, then saved again.
                    msgs = withUser + ClaudeChat.Msg("assistant", r.reply.text, System.currentTimeMillis(),
                        r.reply.costUsd, r.reply.cut, r.reply.searches, r.reply.sources); ClaudeChat.save(ctx, dayId, msgs)
                }
                is ClaudeApi.Result.Err -> err = r.kind
            }
            // Reached after both Ok and Err, so the input and buttons unlock whatever the result.
            busy = false
        }
    }
    // Scrolls to the bottom when a message is added or busy changes, so the thinking hint and new
    // replies come into view.
    LaunchedEffect(msgs.size, busy) { scroll.animateScrollTo(scroll.maxValue) }
    // Saveable and keyed on dayId, so a configuration change does not resend the preset question.
    val initialSent = rememberSaveable(dayId) { mutableStateOf(false) }   // pas à chaque recompo
    LaunchedEffect(initial) { if (!initial.isNullOrBlank() && !initialSent.value) { initialSent.value = true; send(initial) } }
    Column(Modifier.fillMaxSize().imePadding()) {
        ScreenHeaderAction(stringResource(R.string.cl_chat_title), onBack,
            // Partage de la discussion ; n'apparaît qu'avec au moins un message non vide.
            if (msgs.any { it.text.isNotBlank() }) ({
                // Shares the current message list of this day's discussion.
                IconButton({ ClaudeChat.share(ctx, dayId, msgs) }) {
                    Icon(Icons.Default.Share, stringResource(R.string.share))
                }
            }) else null)
        Column(Modifier.weight(1f).verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (msgs.isEmpty()) {
                HintText(stringResource(R.string.cl_chat_intro))
                // Questions suggérées pour démarrer la discussion.
                listOf(R.string.cl_sugg_press, R.string.cl_sugg_track, R.string.cl_sugg_last).forEach { r ->
                    val q = stringResource(r)
                    PSecondaryButton(q, { send(q) }, Modifier.fillMaxWidth(), enabled = !busy)
                }
            }
            msgs.forEachIndexed { i, m ->
                if (m.role == "user") {
                    // User lines are indented 40dp from the start to set them apart from reply
                    // cards.
                    SelectionContainer { Text((if (m.searches > 0) "🔎 " else "") + m.text, Modifier.fillMaxWidth().padding(start = 40.dp),
                        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium) }
                } else {
                    // Splits the reply into display text and the options the user can tap.
                    val (body, choices) = ClaudeChat.choices(m.text)
                    // Null when no user message comes before this reply, which hides the retry and
                    // web buttons.
                    val question = msgs.take(i).lastOrNull { it.role == "user" }?.text   // question qui a suscité cette réponse
                    // Retry, web re-ask, choices and "more" appear only on the newest message, so
                    // older replies cannot trigger sends.
                    val last = i == msgs.lastIndex
                    PCard {
                        // Réponse vide : on le signale et on propose de relancer.
                        if (body.isBlank() && choices.isEmpty()) {
                            GommeMsg(stringResource(R.string.cl_empty), Mood.IMPATIENT)
                            if (last && question != null) PSecondaryButton(stringResource(R.string.cl_retry),
                                { send(question) }, enabled = !busy)
                        } else {
                            SelectionContainer { Text(richText(body), style = MaterialTheme.typography.bodyLarge) }
                            val clip = LocalClipboardManager.current; val copied = stringResource(R.string.cl_copied)
                            // Copies the text of richText(body), so Markdown markers are not in
                            // the clipboard.
                            TextButton({ clip.setText(AnnotatedString(richText(body).text)); Toast.makeText(ctx, copied, Toast.LENGTH_SHORT).show() }) { Text(stringResource(R.string.cl_copy)) }
                        }
                        // Recherche web : nombre de recherches + sources cliquables + relance avec recherche.
                        if (m.searches > 0) HintText(stringResource(R.string.cl_web_done, m.searches))
                        if (m.sources.isNotEmpty()) {
                            Text(stringResource(R.string.cl_web_sources), fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall)
                            Text(sourcesText(m.sources, MaterialTheme.colorScheme.primary), style = MaterialTheme.typography.bodySmall)
                        }
                        // Offered only for a non-empty answer produced without search; it resends
                        // the same question with web search on.
                        if (last && question != null && body.isNotBlank() && m.searches == 0)
                            PSecondaryButton(stringResource(R.string.cl_web_ask, Prefs.claudeSearchMax),
                                { send(question, web = true) }, enabled = !busy)
                        // Réponse cliquable : le modèle propose des options opérationnelles.
                        if (choices.isNotEmpty() && last)
                            // An empty selection leaves no option highlighted; tapping one sends
                            // it as a new user message.
                            ChoiceRow(choices.map { it to it }, "") { send(it) }
                        if (m.cut) { HintText(stringResource(R.string.cl_cut)); if (last) {
                            val more = stringResource(R.string.cl_more_ask)
                            // Sends a preset follow-up prompt asking the model to continue the cut
                            // reply.
                            PSecondaryButton(stringResource(R.string.cl_more), { send(more) }, enabled = !busy) } }
                        // Shown with four decimals and only when the reply had a cost above zero.
                        if (m.costUsd > 0) HintText(stringResource(R.string.cl_cost, "%.4f".format(m.costUsd)))
                    }
                }
            }
            if (busy) HintText(stringResource(R.string.cl_thinking))
            // Network, rate and busy errors get the impatient mood; every other kind gets the
            // error mood.
            if (err.isNotEmpty()) GommeMsg(claudeError(err), when (err) { "net", "rate", "busy" -> Mood.IMPATIENT; else -> Mood.ERROR })
        }
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(input, { input = it }, modifier = Modifier.weight(1f), label = { Text(stringResource(R.string.msg_prompt)) }, maxLines = 4)
            // The button checks untrimmed text; send trims it again, so whitespace-only input
            // still does nothing.
            PButton(stringResource(R.string.cl_send), { send(input) }, enabled = !busy && input.isNotBlank())
        }
    }
}

/** Sources cliquables : titre souligné (90 caractères max) qui pointe vers l'URL. */
fun sourcesText(src: List<Pair<String, String>>, color: Color) = buildAnnotatedString {
    // Each source is one bullet line, newline-separated, with only the title text linked and at
    // most 90 characters shown.
    src.forEachIndexed { i, (title, url) ->
        if (i > 0) append('\n'); append("• ")
        withLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = color, textDecoration = TextDecoration.Underline)))) {
            append(title.take(90)) }
    }
}

/** Markdown léger des réponses → texte riche : les titres # en gras, les -, * et • en puces,
 * et rend **gras**, __gras__, *italique*, _italique_ (les marqueurs disparaissent du rendu). */
fun richText(text: String): AnnotatedString = buildAnnotatedString {
    // Works line by line; the newline is added before every line but the first, so line breaks
    // match the input.
    text.lines().forEachIndexed { n, line ->
        if (n > 0) append('\n')
        // One to six # followed by whitespace make a heading: "## Tyres" becomes bold "Tyres",
        // while "#tag" or seven hashes stay plain text.
        val head = Regex("^\\s*#{1,6}\\s+").find(line)
        // The whole heading is bold; inline marks inside it are still applied, and the rest of the
        // line logic is skipped.
        if (head != null) { withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inlineMarks(line.substring(head.range.last + 1))) }; return@forEachIndexed }
        // Keeps the leading indentation from group 1 and swaps the marker for "• ": "  - item"
        // becomes "  • item"; "-5" has no space and is left as is.
        val bullet = Regex("^(\\s*)[-*•]\\s+").find(line)
        append(inlineMarks(if (bullet != null) bullet.groupValues[1] + "• " + line.substring(bullet.range.last + 1) else line))
    }
}
private fun inlineMarks(line: String): AnnotatedString = buildAnnotatedString {
    // Groups 1 and 2 catch **bold** and __bold__; groups 3 and 4 catch *italic* and _italic_ only
    // when the marker is not touching a word character or a second marker and the inner text does
    // not start or end with a space, so snake_case and "2 * 3 * 4" stay plain.
    val re = Regex("\\*\\*(.+?)\\*\\*|__(.+?)__|(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])|(?<![\\w_])_(?!\\s)(.+?)(?<!\\s)_(?![\\w_])")
    var last = 0
    for (found in re.findAll(line)) {                        // texte entre les marques, puis la marque stylée
        // Appends the plain text between the previous match and this one.
        append(line.substring(last, found.range.first))
        val bold = found.groups[1]?.value ?: found.groups[2]?.value
        // Bold content goes through inlineMarks again, so italics inside bold still render; italic
        // content is appended as is, without nesting.
        if (bold != null) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inlineMarks(bold)) }
        else withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(found.groups[3]?.value ?: found.groups[4]?.value ?: "") }
        // Moves the cursor past the closing marker.
        last = found.range.last + 1
    }
    // Appends what follows the last match, or the whole line when nothing matched.
    append(line.substring(last))
}
