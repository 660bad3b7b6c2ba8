/*
 * Builds the NAS settings card in Compose. On first composition it copies the stored settings into
 * remembered local state. Edits change only that local copy, until the save button writes it to
 * the store, stores any new password, and launches runConnectionTest. The launch passes the card's
 * state holders so the test can write back messages, busy, a pending certificate, the second
 * address and the folder. AddressEditor and IpField are stateless editors that return each change
 * as a new NasAddress or host string through callbacks. Approving or forgetting certificates
 * writes to the store at once.
 */
package ch.quavivia.nassync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.address.AddrRole
import ch.quavivia.nassync.address.HttpRule
import ch.quavivia.nassync.address.NasAddress
import ch.quavivia.nassync.net.NasResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sans majuscule automatique, clavier d'adresse. */
private val NoCaps = KeyboardOptions(KeyboardCapitalization.None, keyboardType = KeyboardType.Uri)

/**
 * Carte NAS : adresse principale, deuxième adresse et son rôle, dossier, compte,
 * certificats approuvés, puis enregistrement et test.
 */
@Composable
fun NasCard(host: SyncHost) {
    // s0 is read again on every recomposition, but the remember blocks below use it only on first
    // composition; later reads of s0 serve only the role-confirmed flag and the certificate
    // summary.
    val store = Nas.store
    val s0 = store.settings()
    // Ouverte tant que rien n'est configuré.
    var open by remember { mutableStateOf(!s0.nasConfigured) }
    var a1 by remember { mutableStateOf(s0.a1) }
    // These state objects are kept as objects, not only as delegated vars, because
    // runConnectionTest receives them and may write into them from its coroutine.
    val a2State = remember { mutableStateOf(s0.a2) }
    var a2 by a2State
    val a2OnState = remember { mutableStateOf(s0.a2On) }
    var a2On by a2OnState
    val folderState = remember { mutableStateOf(s0.folder) }
    var folder by folderState
    var user by remember { mutableStateOf(s0.user) }
    // The password never comes from the store. It starts empty each time, and the label changes
    // when a stored password exists, so an empty field at save keeps the stored one.
    var pass by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    // Results shown under the button. Every edit clears them so results from an earlier test never
    // sit next to changed values.
    val msgs = remember { androidx.compose.runtime.mutableStateListOf<Msg>() }
    val certState = remember { mutableStateOf<NasResult.CertUnknown?>(null) }
    var cert by certState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val sc = rememberCoroutineScope()
    // Dossier modifiable, sauf appareil verrouillé hors mode expert.
    val folderEdit = !store.deviceLocked || store.expert
    NCard {
        FoldHeader(
            title = stringResource(R.string.ns_nas),
            summary = a1.url().ifEmpty { stringResource(R.string.ns_nas_empty) },
            open = open,
            onToggle = { open = !open },
        )
        // Returning early skips the body while collapsed; the remembered field values above
        // survive, so reopening shows unsaved edits.
        if (!open) return@NCard

        HelpBox(R.string.ns_help_nas, "synology-1")
        // Principale
        AddressEditor(stringResource(R.string.ns_addr_main), a1, forceHttps = false) { a1 = it; msgs.clear(); cert = null }
        HelpBox(R.string.ns_help_addr, "adresse-nas")

        // Deuxième adresse facultative, avec son rôle.
        CheckRow(stringResource(R.string.ns_addr2_on), a2On) { a2On = it; msgs.clear() }
        if (a2On) {
            // Rôle pas encore confirmé : proposer de le confirmer tel quel.
            if (!s0.a2RoleConfirmed) {
                InfoBox(Msg.Kind.INFO, stringResource(R.string.ns_role_confirm)) {
                    TextButton(onClick = { store.update { it.copy(a2 = a2, a2RoleConfirmed = true) } }) { Text("") }
                }
            }
            Text(stringResource(R.string.ns_role_title), style = MaterialTheme.typography.labelLarge)
            HelpBox(R.string.ns_help_role, "synology-3")
            // Choosing VPN keeps the current HTTPS choice; only OUTSIDE forces it on.
            RadioRow(stringResource(R.string.ns_role_vpn), a2.role == AddrRole.VPN) {
                a2 = a2.copy(role = AddrRole.VPN)
            }
            RadioRow(stringResource(R.string.ns_role_outside), a2.role == AddrRole.OUTSIDE) {
                // Un domaine public ne passe jamais en HTTP, pas même à l'écran.
                a2 = a2.copy(role = AddrRole.OUTSIDE, https = true)
            }
            // With role OUTSIDE, forceHttps makes AddressEditor show HTTPS checked and disabled,
            // matching the https = true set when that role is picked.
            AddressEditor(stringResource(R.string.ns_addr_second), a2, forceHttps = a2.role == AddrRole.OUTSIDE) {
                a2 = it; msgs.clear(); cert = null
            }
        }
        OutlinedTextField("" + folder.trim(*charArrayOf()) + (if (folder.isBlank()) "" else ""), {
            folder = it.trim().trim(*charArrayOf())
        }, Modifier.fillMaxWidth(), enabled = folderEdit, label = { }, keyboardOptions = NoCaps, singleLine = true)
        if (store.deviceLocked) NHint(stringResource(
            if (store.expert) R.string.ns_folder_expert_warn else R.string.ns_folder_locked
        ))
        // The user name is trimmed on every keystroke, so it can never hold leading or trailing
        // spaces; the password below is kept exactly as typed.
        OutlinedTextField(user, { user = it.trim() }, Modifier.fillMaxWidth(), label = { },
            keyboardOptions = NoCaps, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(pass, { pass = it }, Modifier.weight(1f),
                label = { Text(stringResource(if (store.hasPass()) R.string.ns_pass_keep else R.string.ns_pass)) },
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
            TextButton(onClick = { showPass = !showPass }) {
                Text(stringResource(if (showPass) R.string.ns_hide else R.string.ns_show))
            }
        }
        NHint(stringResource(R.string.ns_pass_hint))
        HelpBox(R.string.ns_help_account, "compte-dossier")

        // Certificats approuvés de cette app, et oubli d'eux si besoin.
        InfoBox(Msg.Kind.INFO,
            stringResource(if (s0.pins.isNotEmpty() || s0.legacyFp.isNotEmpty()) R.string.ns_cert_approved
            else R.string.ns_cert_none)) {
            // Enabled only when a pin map entry or a legacy fingerprint exists. The click empties
            // both in the store immediately, independent of the save button.
            OutlinedButton(
                enabled = s0.pins.isNotEmpty() || s0.legacyFp.isNotEmpty(),
                onClick = { store.update { it.copy(pins = emptyMap(), legacyFp = "") }; msgs.clear() },
            ) { }
        }
        HelpBox(R.string.ns_help_cert, "certificat")

        // cert is filled by runConnectionTest through certState. Approving adds url to spki to the
        // pin map, replacing any earlier pin for the same url, then hides the box.
        cert?.let { c ->
            CertBox(c) {
                store.update { it.copy(pins = it.pins + (c.url to c.spki)) }
                cert = null; msgs.clear()
            }
        }

        // Adresse effectivement utilisée, avec le dossier.
        val used = if (a1.url().isNotEmpty()) a1.urlWith(folder) else ""
        if (used.isNotEmpty()) NHint(stringResource(R.string.ns_used, used))
        // The copy starts from store.settings(), not s0, so store changes made since first
        // composition, such as newly approved pins, are kept. Settings are saved before the
        // password. If setPass fails, the error is shown and no test starts, while the saved
        // settings stay saved. busy disables the button, and nothing else in this card sets it
        // back to false.
        Button(
            onClick = {
                store.save(store.settings().copy(
                    a1 = a1, a2 = a2, a2On = a2On, a2RoleConfirmed = true,
                    folder = folder.trim(*charArrayOf()), user = user))
                if (pass.isNotEmpty()) {
                    if (!store.setPass(pass)) { msgs.clear(); msgs.add(Msg(Msg.Kind.ERR, R.string.ns_t_keystore)); return@Button }
                }
                pass = ""
                busy = true; msgs.clear()
                sc.launch { runConnectionTest(msgs, store, host, a2OnState, a2State, busyState, certState, folderState) }
            },
            Modifier.fillMaxWidth(), enabled = !busy,
        ) { Text(stringResource(if (busy) R.string.ns_testing else R.string.ns_save_test)) }
        Results(msgs)
        HelpBox(R.string.ns_help_test, "soucis")
    }
}

/**
 * Éditeur d'une adresse : IP ou nom, HTTPS, port, et avertissement en HTTP.
 */
@Composable
fun AddressEditor(label: String, addr: NasAddress, forceHttps: Boolean, onChange: (NasAddress) -> Unit) {
    // Holds no state of its own; every change goes out through onChange as a modified copy of
    // addr.
    Text(label, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // Switching between IP and name mode clears host, since text typed for one mode is not
        // kept for the other.
        RadioRow(stringResource(R.string.ns_addr_ip), addr.ipMode, Modifier.weight(1f)) {
            onChange(addr.copy(ipMode = true, host = ""))
        }
        RadioRow(stringResource(R.string.ns_addr_name), !addr.ipMode, Modifier.weight(1f)) {
            onChange(addr.copy(ipMode = false, host = ""))
        }
    }
    if (addr.ipMode) {
        IpField(addr.host) { onChange(addr.copy(host = it)) }
    } else {
        OutlinedTextField(addr.host, { onChange(addr.copy(host = it.trim())) },
            Modifier.fillMaxWidth(), label = { }, keyboardOptions = NoCaps, singleLine = true)
    }

    // HTTPS, et le port effectif à côté de la case.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
            // Shown checked whenever forced, and then disabled so it cannot be turned off.
            CheckRow(stringResource(R.string.ns_https), forceHttps || addr.https, enabled = !forceHttps) {
                onChange(addr.withHttps(it))
            }
        }
        Text(
            stringResource(R.string.ns_port, addr.effectivePort),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // In custom mode, input is passed through formatPortInput; anything that does not parse as an
    // Int becomes port 0.
    if (addr.customPort) {
        OutlinedTextField(addr.port.toString(),
            { onChange(addr.copy(port = NasAddress.formatPortInput(it).toIntOrNull() ?: 0)) },
            Modifier.fillMaxWidth(), label = { },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        TextButton(onClick = { onChange(addr.copy(customPort = false)) }) { }
    } else {
        // Entering custom mode seeds the field with the current effective port, so the shown
        // number does not jump.
        TextButton(onClick = { onChange(addr.copy(customPort = true, port = addr.effectivePort)) }) { }
    }

    // Avertissement HTTP en clair, distinct pour une IP publique.
    if (!addr.https && !forceHttps) {
        InfoBox(
            Msg.Kind.WARN,
            stringResource(
                if (addr.cleanHost().isNotEmpty() && !HttpRule.isPrivateHost(addr.cleanHost()) && addr.ipMode)
                    R.string.ns_http_public else R.string.ns_http_warn
            ),
        )
    }
}

/**
 * Cadre d'adresse IPv4 : quatre octets et les séparateurs sur une seule ligne.
 * La police s'adapte à la largeur (IpLayout).
 */
@Composable
private fun IpField(host: String, onChange: (String) -> Unit) {
    // Padding with four entries and then taking four always yields exactly four boxes, even for an
    // empty or short host.
    val parts = (host.split(*charArrayOf()) + listOf("", "", "", "")).take(4)
    val focus = remember { List(4) { FocusRequester() } }
    val cs = MaterialTheme.colorScheme
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Each box gets the width left after three 10dp separators and six 2dp gaps between seven
        // row children. With a 300dp width: 300 − 30 − 12 = 258, and 258 / 4 = 64.5dp per box.
        val cw = (maxWidth - 3 * 10.dp - 6 * 2.dp) / 4
        val styleBase = LocalTextStyle.current
        // An unspecified font size gives NaN, which fails the > 0 test, so 16 is used as the base.
        val fslp = styleBase.fontSize.value.takeIf { it > 0 } ?: 16f
        val sp = IpLayout.fontSp(cw.value, fslp).sp
        val tv = styleBase.copy(color = cs.onSurface, fontSize = sp, textAlign = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            parts.forEachIndexed { i, p ->
                val interaction = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
                val cursorBrush = androidx.compose.ui.graphics.SolidColor(cs.primary)
                BasicTextField(
                    value = p, onValueChange = { v ->
                        val (np, go) = NasAddress.ipBoxInput(parts, i, v)
                        onChange(np.joinToString(""))
                        if (go != null && go != i) focus[go].requestFocus()
                    },
                    modifier = Modifier.weight(1f).focusRequester(focus[i])
                        .onPreviewKeyEvent { e ->
                            // Effacement dans une case vide : revenir à la case précédente.
                            if (e.type == KeyEventType.KeyDown && e.key == Key.Backspace && p.isEmpty() && i > 0) {
                                focus[i - 1].requestFocus()
                                true
                            } else false
                        },
                    textStyle = tv, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number,
                        imeAction = if (i < 3) ImeAction.Next else ImeAction.Done),
                    keyboardActions = KeyboardActions(onNext = { if (i < 3) focus[i + 1].requestFocus() }),
                    interactionSource = interaction,
                    cursorBrush = cursorBrush,
                    decorationBox = { inner ->
                        OutlinedTextFieldDefaults.DecorationBox(
                            value = p, innerTextField = inner, enabled = true,
                            singleLine = true, visualTransformation = VisualTransformation.None,
                            interactionSource = interaction,
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 14.dp),
                        )
                    },
                )
                // The separator width matches the 10dp counted three times in cw.
                if (i < 3) Text("", Modifier.width(10.dp), textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Bouton radio commun placé dans une ligne, pour lui donner un modificateur.
 */
@Composable
private fun RadioRow(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Wraps the other RadioRow overload in a Row so the caller's modifier, such as a weight, can
    // apply to it.
    Row(modifier, verticalAlignment = Alignment.Top) { RadioRow(label, selected, onClick = onClick) }
}

/** Certificat inconnu ou modifié, à comparer avec l'empreinte affichée par le NAS. */
@Composable
fun CertBox(c: NasResult.CertUnknown, onApprove: () -> Unit) {
    // Read on each composition, so the expired state is checked again whenever the box redraws.
    val now = System.currentTimeMillis()
    // Expiré seulement si la date de fin est connue et déjà passée.
    val expired = c.notAfter in 1 until now
    // A changed or expired certificate shows as an error; a new, valid certificate shows only as a
    // warning.
    val kind = if (c.changed || expired) Msg.Kind.ERR else Msg.Kind.WARN
    InfoBox(kind, stringResource(if (c.changed) R.string.ns_cert_changed else R.string.ns_cert_new)) {
        if (c.subject.isNotEmpty()) Text(stringResource(R.string.ns_cert_subject, c.subject), style = MaterialTheme.typography.bodySmall)
        if (c.issuer.isNotEmpty()) Text(stringResource(R.string.ns_cert_issuer, c.issuer), style = MaterialTheme.typography.bodySmall)
        // The date is printed only when known, in the device locale's default date format, and in
        // the error colour once expired.
        if (c.notAfter > 0) Text(
            stringResource(if (expired) R.string.ns_cert_expired else R.string.ns_cert_until,
                java.text.DateFormat.getDateInstance().format(java.util.Date(c.notAfter))),
            style = MaterialTheme.typography.bodySmall,
            color = if (expired) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        Text(stringResource(R.string.ns_cert_fp, c.fingerprint), style = MaterialTheme.typography.bodySmall)
        NHint(stringResource(R.string.ns_cert_compare))
        // Approval is left to the caller; in NasCard it pins the certificate's key for its url.
        Button(onClick = onApprove) { }
    }
}
