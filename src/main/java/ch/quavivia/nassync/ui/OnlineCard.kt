/*
 * Lets the user edit one online storage service, save it, test the connection and delete it. The
 * card keeps a local copy `sv` of the saved service and edits it in Compose state. Nothing reaches
 * `Nas.store` until the save button, a certificate pin or the forget button is pressed. On save
 * the whole `sv` replaces the entry with the same id, and any typed password is stored separately.
 * `ConnectionTest` then runs on the IO dispatcher, and its messages, unknown certificate and pins
 * flow back into the card state.
 */
package ch.quavivia.nassync.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.net.NasResult
import ch.quavivia.nassync.providers.Provider
import ch.quavivia.nassync.providers.Providers
import ch.quavivia.nassync.settings.OnlineService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Card "Service en ligne" : fournisseur, URL/identifiant, mot de passe applicatif, MediaChoice,
 *  enregistrement et test de connexion. */
@Composable
fun OnlineCard(host: ch.quavivia.nassync.SyncHost, saved: OnlineService) {
    val store = Nas.store
    // Keyed on `saved.id`, so edits survive recomposition. Only a different service id resets
    // `sv`; a new `saved` value with the same id leaves the local edits in place.
    var sv by remember(saved.id) { mutableStateOf(saved) }
    /* Repliable : déployé seulement si pas encore configuré (URL OU mot de passe vide). */
    var open by remember(saved.id) { mutableStateOf(saved.davUrl().isEmpty() || !store.hasServicePass(saved.id)) }
    // Never prefilled from the store, so it only ever holds what the user typed in this card; it
    // is cleared once the password is stored.
    var pass by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    val msgs = remember { mutableStateListOf<Msg>() }
    // The unknown certificate from the last test; while it is non-null, `CertBox` is shown so the
    // user can pin it.
    var cert by remember { mutableStateOf<NasResult.CertUnknown?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Fills the header title; kDrive and Koofr use fixed names, while the other choice uses a
    // localized string.
    val providerLabel = when (sv.provider) {
        Provider.KDRIVE -> "kDrive"
        Provider.KOOFR -> "Koofr"
        Provider.OTHER -> stringResource(R.string.ns_on_other)
    }

    NCard {
        /* Entête repliable. */
        FoldHeader(stringResource(R.string.ns_online_title, providerLabel), sv.user, open) { open = !open }
        // When the card is folded only the header is drawn, so the save and forget buttons below
        // are not reachable.
        if (!open) return@NCard
        HelpBox(R.string.ns_help_online, "sans-nas")

        /* Fournisseur : radios (source unique : sv.provider). Changer de fournisseur vide la bannière. */
        RadioRow(stringResource(R.string.ns_on_kdrive), sv.provider == Provider.KDRIVE) { sv = sv.copy(provider = Provider.KDRIVE); msgs.clear() }
        RadioRow("Koofr", sv.provider == Provider.KOOFR) { sv = sv.copy(provider = Provider.KOOFR); msgs.clear() }
        RadioRow(stringResource(R.string.ns_on_other), sv.provider == Provider.OTHER) { sv = sv.copy(provider = Provider.OTHER); msgs.clear() }

        /* URL : kDrive = identifiant (extrait d'une URL collée), Koofr = aucun champ, autre = saisissable. */
        when (sv.provider) {
            Provider.KDRIVE -> {
                InfoBox(Msg.Kind.INFO, stringResource(R.string.ns_on_kdrive_info))
                // `Providers.kdriveId` is tried on every keystroke; when it returns null, the
                // trimmed text is kept as typed.
                OutlinedTextField(
                    sv.kdrive, { sv = sv.copy(kdrive = Providers.kdriveId(it) ?: it.trim()) },
                    label = { Text(stringResource(R.string.ns_on_kdrive_id)) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
            }
            // Koofr gets no address field, only the user name and password below.
            Provider.KOOFR -> {}
            Provider.OTHER -> {
                OutlinedTextField(
                    sv.other, { sv = sv.copy(other = it.trim()) },
                    label = { Text(stringResource(R.string.ns_on_url)) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth())
            }
        }

        /* Identifiant. */
        OutlinedTextField(
            sv.user, { sv = sv.copy(user = it.trim()) },
            label = { Text(stringResource(R.string.ns_on_user)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth())

        /* Mot de passe applicatif : jamais réaffiché, seulement remplacé s'il est saisi. */
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label switches to the keep variant when a password already exists for `sv.id`;
            // saving with this field empty leaves the stored password unchanged.
            OutlinedTextField(
                pass, { pass = it },
                label = { Text(stringResource(if (store.hasServicePass(sv.id)) R.string.ns_pass_keep else R.string.ns_on_app_pass)) },
                singleLine = true,
                visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.weight(1f))
            TextButton({ show = !show }) { Text(stringResource(if (show) R.string.ns_hide else R.string.ns_show)) }
        }
        NHint(stringResource(R.string.ns_on_app_pass_hint))

        // Media settings are edited through the same `sv` copy and are saved only with the rest.
        host.MediaChoice(sv) { sv = it }

        cert?.let { c ->
            /* Certificat inconnu : sa SPKI est épinglée sur le service, puis enregistrée. */
            CertBox(c) {
                // Pinning writes the whole current `sv`, including any other unsaved edits, into
                // the store immediately.
                sv = sv.copy(pin = c.spki)
                store.update { s -> s.copy(services = s.services.map { if (it.id == sv.id) sv else it }) }
                cert = null; msgs.clear()
            }
        }

        /* Enregistre le service et le mot de passe saisi, puis teste la connexion en arrière-plan. */
        val doSave: () -> Unit = {
            store.update { s -> s.copy(services = s.services.map { if (it.id == sv.id) sv else it }) }
            if (pass.isNotEmpty() && !store.setServicePass(sv.id, pass)) {
                // The service entry is already written at this point; only the password failed,
                // and `pass` keeps the typed text so the user can retry.
                msgs.clear(); msgs.add(Msg(Msg.Kind.ERR, R.string.ns_t_keystore))
            } else {
                pass = ""
                // An empty `davUrl` means the settings are saved but no connection test is
                // started.
                if (sv.davUrl().isEmpty()) { msgs.clear(); msgs.add(Msg(Msg.Kind.ERR, R.string.ns_on_bad_url)) }
                else {
                    busy = true; msgs.clear()
                    scope.launch {
                        // The service is read back from `store.settings()` by id, so the test uses
                        // the just-saved entry rather than the local copy.
                        val out = withContext(Dispatchers.IO) { ConnectionTest.run(
                            store.serviceConfig(store.settings().services.first { it.id == sv.id }),
                            listOf(R.string.ns_on_address),
                            Providers.skipProbe(sv.provider)) }
                        // Back on the scope's dispatcher after `withContext`, so the Compose state
                        // can be updated here.
                        busy = false
                        msgs.addAll(out.messages); cert = out.unknownCert
                        // Pins are confirmed for this service id, and the host is told about new
                        // settings, only when the test succeeded.
                        if (out.ok) { store.confirmPins(out.pins, sv.id); host.settingsChanged() }
                    }
                }
            }
        }
        // Disabled while a test runs, so a second test cannot start on top of the first.
        Button(doSave, Modifier.fillMaxWidth(), enabled = !busy) {
            Text(stringResource(if (busy) R.string.ns_testing else R.string.ns_save_test))
        }
        Results(msgs)

        /* Oubli : mot de passe effacé et service retiré des réglages. */
        val doForget = { store.forgetServicePass(sv.id)
            store.update { s -> val kept = s.services.filter { it.id != sv.id }; s.copy(services = kept).let { if (it.services.isEmpty()) it.copy(useOnline = false) else it } }
            host.settingsChanged()
        }
        // Forgetting erases the stored password and drops the service from the list. If that was
        // the last service, as with a list of one, the list becomes empty and `useOnline` is
        // switched off.
        TextButton(doForget) { Text(stringResource(R.string.ns_forget)) }
    }
}
