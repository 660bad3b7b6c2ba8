/*
 * Builds the form that sets up and checks a connection to a NAS or a WebDAV service, in two stages
 * held in st.stage: stage 1 probes the addresses, and stage 2 tries the login. Each composable
 * reads and writes one shared NasFormState. A test button calls runTest, which runs testAddresses
 * or testLogin on the IO dispatcher. Those functions change the state directly (stage,
 * pendingCert, base, roots, pause) and return FormMsg lines, which then replace st.msgs. An
 * unknown certificate pauses the flow until the user approves it, which stores the fingerprint and
 * runs the test again.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val PORT_HTTP = 5005
const val PORT_HTTPS = 5006

val ipv4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

/**
 * Shared by the base, user, host and other-URL fields so the keyboard does not capitalise the
 * first letter of a path, login or host name.
 */
private val NoCaps = KeyboardOptions(
    capitalization = KeyboardCapitalization.None,
    keyboardType = KeyboardType.Uri
)

/** Formulaire d'adresse et de connexion au NAS ou au service WebDAV. */
@Composable
fun NasForm(st: NasFormState) {
    // runTest launches its coroutine in this scope, which is tied to the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val syn = stringResource(R.string.nas_url1)
    val ds = stringResource(R.string.nas_url2)
    // Index 0 names st.a1 and index 1 names st.a2. testAddresses relies on this order when it
    // pairs labels[i] with each address, and the strings are resolved here because the IO code
    // cannot call stringResource.
    val labels = listOf(syn, ds)

    // Choix entre NAS et service WebDAV, sauf en mode cloud ou NAS imposé.
    if (!st.cloud && !st.forceNas) {
        // This card is hidden in cloud or forced-NAS mode, so st.kind is never changed from here
        // in those modes.
        PCard {
            CardTitle(stringResource(R.string.dav_kind_title))
            ChoiceRow(
                listOf(
                    "nas" to stringResource(R.string.dav_kind_nas),
                    "webdav" to stringResource(R.string.dav_kind_service)
                ),
                st.kind
            ) { st.switchKind(it) }
        }
    }

    // ─── Adresse : service WebDAV ou NAS ───────────────────────────────
    if (st.kind == "webdav") {
        DavEditor(st)
    } else {
        PCard {
            CardTitle(stringResource(R.string.wiz_nas_title))
            HintText(stringResource(R.string.wiz_nas_hint))
            // Both addresses report edits through the same addressChanged callback, which is also
            // used by the retest and forget-certificate buttons.
            AddressEditor(labels[0], st.a1) { st.addressChanged() }
            AddressEditor(labels[1], st.a2) { st.addressChanged() }
        }
    }

    // ─── Connexion ─────────────────────────────────────────────────────
    PCard {
        CardTitle(stringResource(R.string.nas_login_title))
        // The base path is trimmed on every keystroke, so leading or trailing spaces never reach
        // the config.
        OutlinedTextField(
            value = st.base,
            onValueChange = { st.base = it.trim(); st.loginChanged() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.nas_base)) },
            supportingText = {
                Text(
                    stringResource(
                        if (st.kind == "webdav") R.string.dav_base_hint else R.string.nas_base_hint
                    )
                )
            },
            keyboardOptions = NoCaps,
            singleLine = true
        )
        OutlinedTextField(
            value = st.user,
            onValueChange = { st.user = it.trim(); st.loginChanged() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.nas_user)) },
            keyboardOptions = NoCaps,
            singleLine = true
        )
        // The password is stored exactly as typed, without trimming, unlike the base and user
        // fields.
        OutlinedTextField(
            value = st.pass,
            onValueChange = { st.pass = it; st.loginChanged() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.nas_pass)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )
    }

    // ─── Tests : adresse, puis identifiant ─────────────────────────────
    PCard {
        HintText(stringResource(if (st.stage == 1) R.string.nas_stage1_hint else R.string.nas_stage2_hint))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Impossible si rien à tester.
            val ready = st.stage == 1 && st.urls().isNotEmpty() || st.stage == 2 && st.user.isNotBlank()
            // The button is disabled while st.testing is true, so a second run cannot start while
            // the first is still on the IO dispatcher.
            PButton(
                stringResource(if (st.stage == 1) R.string.nas_test_address else R.string.nas_test_login),
                onClick = { runTest(st, scope, labels, context) },
                enabled = !st.testing && ready
            )
            if (st.testing) CircularProgressIndicator(modifier = Modifier.size(28.dp))
        }
        if (st.stage == 2) {
            PSecondaryButton(stringResource(R.string.nas_retest_address), { st.addressChanged() })
        }
        // These lines are whatever the last runTest returned, because runTest clears the list and
        // then refills it.
        st.msgs.forEach { MsgLine(it) }
        // Les dossiers trouvés à la racine du service, proposés comme dossier de départ.
        if (st.kind == "webdav" && st.roots.isNotEmpty()) {
            // Chips appear only after testLogin has filled st.roots from a WebDAV root listing,
            // which holds at most 12 entries.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                st.roots.forEach { dir ->
                    AssistChip(
                        onClick = {
                            st.base = DavRules.baseIn(dir)
                            st.roots.clear()
                            st.createdBase = false
                            st.msgs.clear()
                        },
                        label = { Text("$dir/PitBox") }
                    )
                }
            }
        }
        // Adresse saisie mais incomplète : le signaler avant tout test.
        if (st.kind == "nas" && st.stage == 1 && st.a1.url().isEmpty() && !st.a1.isEmpty) {
            MsgLine(FormMsg(1, stringResource(R.string.nas_addr_incomplete)))
        }
    }

    // st.pinned holds the fingerprint already trusted. Forgetting it empties st.cert and goes
    // through addressChanged, like an address edit.
    if (st.pinned.isNotEmpty()) {
        PCard {
            CardTitle(stringResource(R.string.nas_cert_known))
            Text(st.pinned, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            HintText(stringResource(R.string.nas_cert_forget_hint))
            PSecondaryButton(stringResource(R.string.nas_cert_forget), {
                st.cert = ""
                st.addressChanged()
                RunLog.i("nas", "Certificat du NAS oublié")
            })
        }
    }

    // ─── Certificat inconnu : empreinte, échéance, approbation ─────────
    st.pendingCert?.let { unknown ->
        PCard {
            CardTitle(stringResource(R.string.nas_cert_title))
            BodyText(stringResource(if (unknown.changed) R.string.nas_cert_changed else R.string.nas_cert_new))
            BodyText(stringResource(R.string.nas_cert_text))
            Text(unknown.fingerprint, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            if (unknown.subject.isNotBlank())
                HintText(stringResource(R.string.nas_cert_subject, unknown.subject))
            if (unknown.notAfter > 0) {
                // The date uses the device's default locale and style.
                val until = java.text.DateFormat.getDateInstance().format(java.util.Date(unknown.notAfter))
                if (unknown.notAfter < System.currentTimeMillis())
                    Text(
                        stringResource(R.string.nas_cert_expired, until),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                else HintText(stringResource(R.string.nas_cert_until, until))
            }
            // Approval stores the fingerprint, clears the pending card and reruns the test at the
            // current stage. After testLogin has met a certificate, that stage is 1, so the
            // address probe runs again with the new fingerprint.
            PButton(stringResource(R.string.nas_cert_approve), {
                st.cert = unknown.fingerprint
                RunLog.i("nas", "Certificat du NAS approuvé")
                st.pendingCert = null
                runTest(st, scope, labels, context)
            }, enabled = !st.testing)
        }
    }
}

/**
 * testing is set and the messages are cleared before the launch so the spinner and the disabled
 * button appear on the same frame as the click.
 */
private fun runTest(st: NasFormState, scope: CoroutineScope, labels: List<String>, context: Context) {
    st.testing = true
    st.msgs.clear()
    // The stage is read before the launch so the branch follows the stage shown on the button,
    // even though the test functions themselves change st.stage.
    val stage = st.stage
    scope.launch {
        val out = withContext(Dispatchers.IO) {
            if (stage == 1) testAddresses(st, labels, context) else testLogin(st, context)
        }
        // The list is cleared again before the result is added, so only the latest run's lines are
        // shown.
        st.msgs.clear()
        st.msgs.addAll(out)
        st.testing = false
    }
}

/** Une ligne de résultat : la mascotte pour une erreur ou un avertissement, le texte seul sinon. */
@Composable
private fun MsgLine(m: FormMsg) {
    val scheme = MaterialTheme.colorScheme
    // The kinds used in this file are 0 for success, 1 for a warning such as an unreachable host,
    // 2 for an error, and 3 for a neutral next-step hint, which takes the else branch.
    val (bg, fg) = when (m.kind) {
        0 -> scheme.secondaryContainer to scheme.onSecondaryContainer
        1 -> scheme.tertiaryContainer to scheme.onTertiaryContainer
        2 -> scheme.errorContainer to scheme.onErrorContainer
        else -> scheme.surfaceContainerHighest to scheme.onSurface
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = bg) {
        // Only warnings (1) and errors (2) get the mascot row; kinds 0 and 3 show plain padded
        // text.
        if (m.kind == 2 || m.kind == 1) {
            Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Gomme(if (m.kind == 2) Mood.ERROR else Mood.IMPATIENT, Modifier.width(52.dp), 40.dp, false)
                Text(m.text, modifier = Modifier.padding(start = 6.dp), color = fg, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            Text(m.text, modifier = Modifier.padding(12.dp), color = fg, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun DavEditor(st: NasFormState) {
    // Choosing a provider calls addressChanged, just as editing the URL fields does.
    PCard {
        CardTitle(stringResource(R.string.dav_service_title))
        ChoiceRow(
            listOf(
                "koofr" to "Koofr",
                "kdrive" to "kDrive (Infomaniak)",
                "other" to stringResource(R.string.dav_other)
            ),
            st.provider
        ) { st.provider = it; st.addressChanged() }

        when (st.provider) {
            "koofr" -> {
                // L'adresse est connue d'avance et n'appelle aucune saisie.
                Text("https://app.koofr.net/dav/Koofr",
                    fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                HintText(stringResource(R.string.dav_koofr_hint))
            }
            "kdrive" -> {
                // Seul le numéro du kDrive est demandé : des chiffres, douze au plus.
                OutlinedTextField(st.kdriveId,
                    { v -> st.kdriveId = v.filter { it.isDigit() }.take(12); st.addressChanged() },
                    label = { Text(stringResource(R.string.dav_kdrive_id)) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true)
                // The derived URL appears only once davUrl() returns something, so with an empty
                // number the line is hidden.
                if (st.davUrl().isNotEmpty())
                    Text(st.davUrl(),
                        fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                HintText(stringResource(R.string.dav_kdrive_hint))
            }
            else -> {
                // Leading and trailing spaces are trimmed on each keystroke.
                OutlinedTextField(st.otherUrl,
                    { st.otherUrl = it.trim(); st.addressChanged() },
                    label = { Text(stringResource(R.string.dav_other_url)) },
                    placeholder = { Text("https://") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = NoCaps, singleLine = true)
                HintText(stringResource(R.string.dav_other_hint))
            }
        }
    }
}

/**
 * Une adresse : mode IP ou nom, port, https. En mode IP, quatre cases d'octet ; on passe
 * à la suivante sur un point, une virgule ou trois chiffres.
 */
@Composable
private fun AddressEditor(label: String, a: AddrState, onChange: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        ChoiceRow(
            listOf(true to stringResource(R.string.nas_mode_ip), false to stringResource(R.string.nas_mode_name)),
            a.ipMode
        ) { a.ipMode = it; onChange() }

        if (a.ipMode) {
            // The four requesters are remembered so the same objects survive recompositions, which
            // lets each box move focus to the next.
            val focus = remember { List(4) { FocusRequester() } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                for (i in 0..3) {
                    // An empty or non-numeric box counts as 0, so only values over 255 are
                    // flagged: "256" turns red, while "" does not.
                    val bad = (a.ip[i].toIntOrNull() ?: 0) > 255
                    OutlinedTextField(
                        value = a.ip[i],
                        onValueChange = { new ->
                            // Le point, la virgule ou trois chiffres basculent à la prochaine case.
                            val jump = new.contains('.') || new.contains(',')
                            val n = new.filter { c -> c.isDigit() }.take(3)
                            a.ip[i] = n
                            onChange()
                            if ((jump || n.length == 3) && i < 3) focus[i + 1].requestFocus()
                        },
                        modifier = Modifier.weight(1f).focusRequester(focus[i]),
                        textStyle = androidx.compose.ui.text.TextStyle(textAlign = androidx.compose.ui.text.style.TextAlign.Center),
                        isError = bad,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = if (i < 3) ImeAction.Next else ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onNext = { if (i < 3) focus[i + 1].requestFocus() }),
                        singleLine = true
                    )
                    // The dots between boxes are plain text and are not part of any value.
                    if (i < 3) Text(".", modifier = Modifier.padding(horizontal = 2.dp),
                        style = MaterialTheme.typography.titleLarge)
                }
            }
        } else {
            OutlinedTextField(a.host,
                { a.host = it.trim(); onChange() },
                placeholder = { Text(stringResource(R.string.nas_mode_name)) },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = NoCaps, singleLine = true)
        }

        // Le port, et le mode : http ou https.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The port is kept to at most five digits, with no numeric range check here, so
            // "99999" is accepted as typed.
            OutlinedTextField(a.port,
                { a.port = it.filter { c -> c.isDigit() }.take(5); onChange() },
                label = { Text(stringResource(R.string.nas_port)) },
                modifier = Modifier.width(120.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true)
            Checkbox(a.https, { a.toggleHttps(it); onChange() })
            Text(stringResource(R.string.nas_https))
        }
    }
}

/** Sonde l'adresse du service WebDAV, ou chacune des deux adresses du NAS. */
private fun testAddresses(st: NasFormState, labels: List<String>, context: Context): List<FormMsg> {
    // Runs on the IO dispatcher from runTest. It returns the lines to show, and may set st.stage
    // to 2 or store st.pendingCert along the way.
    val out = mutableListOf<FormMsg>()
    var ok = false
    val cfg = st.config()
    if (st.kind == "webdav") {
        val url = st.davUrl()
        // For a provider where DavRules.skipProbe is true, no network call is made and the form
        // jumps straight to the login stage.
        if (DavRules.skipProbe(st.provider)) {
            // Service sans sonde utile : on passe directement à l'identifiant.
            st.stage = 2
            return listOf(FormMsg(3, context.getString(R.string.nas_now_login)))
        }
        // The config is copied with urls narrowed to this single URL, so the probe tests only the
        // address being shown.
        val probe = NasClient(cfg.copy(urls = listOf(url))).probeOne(url)
        RunLog.i("nas", "Test du service WebDAV (${NasClient.hostOf(url)}) : ${probe.key}")
        val svc = context.getString(R.string.dav_kind_service)
        when (probe) {
            is NasResult.Ok, is NasResult.AuthRefused -> {
                st.stage = 2
                out += FormMsg(0, context.getString(R.string.nas_addr_ok, svc))
                out += FormMsg(3, context.getString(R.string.nas_now_login))
            }
            is NasResult.CertUnknown -> {
                st.pendingCert = probe
                out += FormMsg(2, context.getString(R.string.nas_addr_cert, svc))
            }
            is NasResult.Unreachable ->
                out += FormMsg(1, context.getString(R.string.dav_unreachable))
            is NasResult.Failed ->
                out += FormMsg(
                    2,
                    when (probe.code) {
                        // 405 and 501 mean the server answers but refuses the WebDAV method, so
                        // the message says the URL is not WebDAV rather than giving the raw
                        // detail.
                        405, 501 -> context.getString(R.string.dav_not_webdav)
                        else -> context.getString(R.string.nas_addr_failed, svc, probe.detail)
                    }
                )
        }
        return out
    }
    // Each filled address is probed separately. Empty ones are skipped, so if both are empty, out
    // stays empty and the stage stays at 1.
    for ((i, a) in listOf(st.a1, st.a2).withIndex()) {
        if (a.isEmpty) continue
        val url = a.url()
        val name = labels[i]
        // Text was typed, but url() could not build an address from it, so no probe is made for
        // this one.
        if (url.isEmpty()) {
            out += FormMsg(2, context.getString(R.string.nas_addr_bad, name)); continue
        }
        val probe = NasClient(cfg.copy(urls = listOf(url))).probeOne(url)
        RunLog.i("nas", "Test de l'adresse ${i + 1} (${NasClient.hostOf(url)}) : ${probe.key}")
        when (probe) {
            is NasResult.Ok -> {
                ok = true; out += FormMsg(0, context.getString(R.string.nas_addr_ok, name))
            }
            // 401 : c'est bien ce NAS qui répond ; le mot de passe sera jugé à l'étape suivante.
            is NasResult.AuthRefused -> {
                ok = true; out += FormMsg(0, context.getString(R.string.nas_addr_ok, name))
            }
            // Une empreinte inconnue n'est pas un échec d'adresse : c'est une décision à
            // prendre, gardée en attente.
            is NasResult.CertUnknown -> {
                st.pendingCert = probe
                out += FormMsg(2, context.getString(R.string.nas_addr_cert, name))
            }
            // Injoignable : un avertissement, pas une erreur.
            is NasResult.Unreachable -> {
                out += FormMsg(1, context.getString(R.string.nas_addr_unreachable, name))
            }
            is NasResult.Failed -> {
                out += FormMsg(
                    2,
                    when (probe.code) {
                        // For the NAS the message also gives host and port, since the usual cause
                        // is a port that answers but does not speak WebDAV.
                        405, 501 -> context.getString(
                            R.string.nas_addr_not_webdav,
                            name, NasClient.hostOf(url), a.port
                        )
                        else -> context.getString(R.string.nas_addr_failed, name, probe.detail)
                    }
                )
            }
        }
    }
    // One answering address is enough to advance, even if the other was unreachable. A certificate
    // still pending blocks the advance until it is approved.
    if (ok && st.pendingCert == null) {
        st.stage = 2
        out += FormMsg(3, context.getString(R.string.nas_now_login))
    }
    return out
}

/** L'essai d'identifiant, et le diagnostic qui aide à le corriger sans deviner. */
private fun testLogin(st: NasFormState, context: Context): List<FormMsg> {
    val cfg = st.config()
    val client = NasClient(cfg)
    val res = client.connect()
    RunLog.i("nas", "Test de l'identification : ${res.key}")
    return when (res) {
        is NasResult.Ok -> {
            // Settings are saved only after a successful login. The host shown is taken from the
            // URL that actually answered.
            st.save()
            listOf(FormMsg(0, context.getString(R.string.nas_login_ok, NasClient.hostOf(client.activeUrl ?: ""))))
        }
        is NasResult.AuthRefused -> listOf(
            FormMsg(
                2, context.getString(
                    if (st.kind == "webdav") R.string.dav_auth
                    else R.string.nas_auth
                )
            )
        )
        is NasResult.Unreachable -> listOf(FormMsg(1, context.getString(R.string.nas_unreachable)))
        is NasResult.CertUnknown -> {
            // A certificate appearing at login sends the form back to stage 1, so the approval
            // button reruns the address probe first.
            st.stage = 1
            st.pendingCert = res
            listOf(FormMsg(2, context.getString(R.string.nas_cert_changed)))
        }
        is NasResult.Failed -> {
            // 429 : le service limite les essais ; pour un WebDAV, pause de 65 minutes.
            if (res.code == 429) {
                if (st.kind == "webdav") {
                    // 65 × 60,000 = 3,900,000 ms from now. This is set only for WebDAV; a NAS gets
                    // the same message without the pause.
                    st.pause = System.currentTimeMillis() + 65 * 60_000
                }
                return listOf(FormMsg(2, context.getString(R.string.dav_blocked)))
            }

            // Dossier de départ absent chez le service : une seule tentative de création,
            // puis nouvel essai.
            if (st.kind == "webdav" && res.code == 404 && !st.createdBase) {
                st.createdBase = true
                // runCatching turns any exception from ensureDirs into made = false. ensureDirs
                // gets the base split into segments and works against davUrl().
                val made = runCatching {
                    NasClient(st.config()).apply { useUrl(st.davUrl()) }
                        .ensureDirs(NasClient.segments(st.config().base))
                }.isSuccess
                RunLog.i("nas", "Dossier de départ « ${st.config().base} » ${if (made) "créé" else "pas créé"} chez le service")
                // The creation notice comes first, followed by the lines from a fresh login
                // attempt. If creation failed, the code falls through to the root listing below.
                if (made) return listOf(
                    FormMsg(3, context.getString(R.string.dav_base_created, st.config().base))
                ) + testLogin(st, context)
            }
            // Every path in this block returns, so for WebDAV a 404, 405 or 409 never reaches the
            // NAS case-fixing code or the generic messages below.
            if (st.kind == "webdav" && (res.code == 404 || res.code == 405 || res.code == 409)) {
                // Dossier de départ introuvable : on liste la racine du service pour
                // proposer les dossiers existants.
                val (roots, code) = client.rootFoldersCode(st.davUrl())
                RunLog.i("nas", "Dossiers à la racine du service : ${roots?.joinToString() ?: "? (HTTP $code)"}")
                st.roots.clear()
                // roots is null when the listing itself fails, and the HTTP code is shown in that
                // case. Otherwise up to 12 names become chips.
                if (roots == null) return listOf(
                    FormMsg(2, context.getString(R.string.dav_root_refused, code))
                ) else {
                    st.roots.addAll(roots.take(12))
                    return if (roots.isEmpty()) listOf(
                        FormMsg(2, context.getString(R.string.dav_root_empty))
                    ) else listOf(
                        FormMsg(2, context.getString(R.string.dav_base_pick, st.config().base))
                    )
                }
            }
            // Chemin de départ introuvable sur le NAS : on lit les dossiers à sa racine
            // pour en redresser la casse.
            if (res.code == 404 || res.code == 405) {
                // Only the first path segment is compared. The root list comes from the first URL
                // in cfg.urls that returns a non-null listing.
                val base = cfg.base
                val first = NasClient.segments(base).firstOrNull() ?: ""
                val roots = cfg.urls.firstNotNullOfOrNull { client.rootFolders(it) }
                RunLog.i("nas", "Dossiers à la racine du NAS : ${roots?.joinToString() ?: "?"}")
                val fixed = roots?.firstOrNull { it.equals(first, ignoreCase = true) }
                // With base "photo/pitbox" and a root "Photo", base becomes "Photo/pitbox" and the
                // login is retried. On that retry the first segment already equals the match, so
                // this branch cannot repeat.
                if (fixed != null && fixed != first) {
                    st.base = (listOf(fixed) + NasClient.segments(base).drop(1)).joinToString("/")
                    RunLog.i("nas", "Dossier de départ corrigé : $first → $fixed")
                    return listOf(FormMsg(3, context.getString(R.string.nas_base_fixed, first, fixed)))
                        .plus(testLogin(st, context))
                }
                // A readable root with no case-insensitive match lists up to 10 existing names. If
                // the root could not be read, or the name already matched exactly, the code falls
                // through to the generic messages.
                if (roots != null && fixed == null)
                    return listOf(FormMsg(2, context.getString(
                        R.string.nas_base_missing, first, roots.take(10).joinToString(", ")
                    )))
            }
            // Messages distincts pour un service en ligne et pour un NAS.
            val online = st.kind == "webdav" || st.cloud
            if (online && res.code == 404)
                return listOf(FormMsg(2, context.getString(R.string.bk_svc_not_found)))
            if (online) return listOf(FormMsg(2, context.getString(R.string.dav_failed, res.detail)))
            // NAS messages: 404 means not found, 405 or 501 means not WebDAV, and any other code
            // shows the failure detail.
            listOf(
                FormMsg(
                    2,
                    when (res.code) {
                        404 -> context.getString(R.string.nas_not_found)
                        405, 501 -> context.getString(R.string.nas_not_webdav, res.detail)
                        else -> context.getString(R.string.nas_failed, res.detail)
                    }
                )
            )
        }
    }
}
