package ch.quavivia.nassync.ui

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.policy.Vpn
import ch.quavivia.nassync.settings.OnlineService
import ch.quavivia.nassync.status.Health
import ch.quavivia.nassync.status.NasStatus
import ch.quavivia.nassync.status.Problem
import ch.quavivia.nassync.work.Gate

// Der angewählte Sync-Satz (NAS/Online) als Karten.
@Composable
fun SyncCards(host: SyncHost = Nas.host) {
    val store = Nas.store
    store.revision.intValue // Revision lesen, damit sich die Karten bei jeder Einstellungsänderung neu aufbauen
    host.Above()
    StateCard(host)
    LayoutCard()
    NameTakenCard()
    ReinstallCard()
    // NAS- und Online-Karten erscheinen erst, wenn der jeweilige Ort gewählt ist;
    // der Gerätename steht hier nicht.
    WhereCard(false)
    val z = store.settings()
    if (z.useNas) NasCard(host)
    if (z.useOnline) {
        z.services.forEach { d -> OnlineCard(host, d) }
        // The new ID is computed inside the update lambda from the current list y, not from the
        // earlier snapshot z. For example, with s1 and s3 it adds s4; with no services it adds s1.
        // IDs that are not of the form "s" plus a number are ignored when counting.
        TextButton(onClick = { store.update { y -> y.copy(services = y.services + OnlineService(id = nextId(y.services), folder = host.newInstallFolder)) } }) { Text(stringResource(R.string.ns_add_service)) }
    }
    AutoCard(host)
    BackupCard(host)
    if (store.expert) RenameCard()
    // Eigener Bereich des Flavor-Hosts.
    host.OwnZone()
}

// Einrichtung: nur Ort und Dienste wählen, ohne Zustands- und weitere Karten;
// der Gerätename nur auf Wunsch.
@Composable
fun SetupCards(host: SyncHost = Nas.host, showDevice: Boolean = false) {
    val store = Nas.store
    // Reading the revision here has the same role as in SyncCards. Without it, the setup cards
    // would not rebuild after a settings change.
    store.revision.intValue
    LayoutCard()
    WhereCard(showDevice)
    val z = store.settings()
    if (z.useNas) NasCard(host)
    if (z.useOnline) {
        z.services.forEach { d -> OnlineCard(host, d) }
        TextButton(onClick = { store.update { y -> y.copy(services = y.services + OnlineService(id = nextId(y.services), folder = host.newInstallFolder)) } }) { Text(stringResource(R.string.ns_add_service)) }
    }
}

// Nächste freie Dienst-ID (s1, s2, …): höchste vorhandene Nummer plus eins.
private fun nextId(list: List<OnlineService>): String =
    "s" + ((list.mapNotNull { it.id.removePrefix("s").toIntOrNull() }.maxOrNull() ?: 0) + 1)

// Einzahl und Mehrzahl über zwei getrennte Strings statt einer Plural-Ressource.
@Composable
private fun pluralStringResourceCompat(n: Int): String =
        if (n == 1) {
                // The singular string takes no count argument; every other n, including 0, goes to
                // the formatted string.
                stringResource(R.string.ns_st_action_1)
        } else {
                stringResource(R.string.ns_st_action, n)
        }

// Handlungs-Orange für die „Du musst handeln"-Anzeige der State-Karte. Kein Theme-Token,
// daher fest eingebacken.
val ActionOrange = Color(0xFFF08B1A)

@Composable
private fun StateCard(host: SyncHost) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val h = NasStatus.health.value
    val store = Nas.store
    val x = store.settings()
    // The sync counts as configured with a configured NAS, or with online enabled and at least one
    // service with a non-empty DAV URL. The same flag disables the sync button.
    val z = x.nasConfigured || (x.useOnline && x.services.any { it.davUrl().isNotEmpty() })
    // Vom Nutzer zu behebende Meldungen der angewählten Dienste (Flavour-Host)
    val pending = host.pendingActions()
    // Order matters here: a running sync hides any error, an error outranks pending user actions,
    // and pending actions outrank OK. WAITING and OUT_OF_REACH share one label. Any other health
    // shows "never".
    val (color, mark, label) = when {
        !z -> Triple(cs.outline, "–", R.string.ns_st_not_configured)
        NasStatus.running.value -> Triple(cs.primary, "…", R.string.ns_st_running)
        h == Health.ERROR -> Triple(cs.error, "✕", errorLabel())
        pending.isNotEmpty() -> Triple(ActionOrange, "!", R.string.ns_st_action)
        h == Health.OK -> Triple(cs.primary, "✓", R.string.ns_st_ok)
        h == Health.PARTIAL -> Triple(cs.outline, "○", R.string.ns_st_partial)
        h == Health.WAITING -> Triple(cs.outline, "○", R.string.ns_st_out_of_reach)
        h == Health.OUT_OF_REACH -> Triple(cs.outline, "○", R.string.ns_st_out_of_reach)
        else -> Triple(cs.outline, "–", R.string.ns_st_never)
    }
    NCard {
        NTitle(stringResource(R.string.ns_state))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Dot(color, mark)
            Spacer(Modifier.width(10.dp))
            // ns_st_action serves only as a marker for the pending branch, so pending.size is at
            // least 1 here and picks the singular or plural text.
            Text(
                    if (label == R.string.ns_st_action) pluralStringResourceCompat(pending.size)
                    else stringResource(label),
                    style = MaterialTheme.typography.bodyLarge
            )
        }
        // Konkrete Handlungen
        pending.forEach { step -> NHint("• $step") }
        val ok = NasStatus.lastOkAt.longValue
        // A stored time of 0 or less means no successful sync yet.
        if (ok > 0) NHint(stringResource(R.string.ns_st_last, DateUtils.getRelativeTimeSpanString(ok).toString()))
        else NHint(stringResource(R.string.ns_st_last_never))
        if (NasStatus.destinations.value.isNotEmpty())
                NHint(stringResource(R.string.ns_st_dest, NasStatus.destinations.value.joinToString(", ")))
        // Wann der nächste Versuch regulär kommt. Verschwindet, sobald der
        // Sync grün steht — dann gibt es nichts mehr anzukündigen.
        val at = Gate.nextTryAt(store)
        // A next-try time only shows while it is still in the future and health is not OK.
        if (at > System.currentTimeMillis() && h != Health.OK)
            NHint(stringResource(R.string.ns_st_next_try, DateUtils.formatDateTime(ctx, at, DateUtils.FORMAT_SHOW_TIME)))
        // VPN-Hinweis, wenn der Ort außer Reichweite ist (ab Netzstufe 2).
        if (h == Health.OUT_OF_REACH && store.settings().effectiveLevel >= 2) VpnHint(store.settings().vpnPackage)
        Button(onClick = { host.syncNow() }, modifier = Modifier.fillMaxWidth(), enabled = z) {
            Text(stringResource(if (NasStatus.running.value) R.string.ns_sync_running else R.string.ns_sync_now))
        }
        // Gespeicherter Veraltet-Hinweis als Warnung
        store.str("outdated").takeIf { it.isNotEmpty() }?.let { v ->
            InfoBox(Msg.Kind.WARN, stringResource(R.string.ns_dev_outdated, v))
        }
        // A FORMAT problem additionally gets an error box, independent of which label the health
        // state chose.
        if (NasStatus.problem.value == Problem.FORMAT) InfoBox(Msg.Kind.ERR, stringResource(R.string.ns_format_broken))
        // Nach dem Aktualisieren nachvollziehbar;
        // klappbar, damit die Karte kompakt bleibt.
        val report = store.migrationReport
        if (report.isNotEmpty()) MigrationLine(report)
    }
}

@Composable
private fun errorLabel(): Int = when (NasStatus.problem.value) {
    Problem.AUTH -> R.string.ns_st_err_auth
    // Benannte Spezialfälle statt eines kollektiven „Zertifikat stimmt nicht"
    Problem.CERT -> R.string.ns_st_err_cert_unknown
    Problem.CERT_CHANGED -> R.string.ns_st_err_cert
    Problem.FULL -> R.string.ns_st_err_full
    Problem.HTTP_REFUSED -> R.string.ns_st_err_http
    Problem.NOT_WEBDAV -> R.string.ns_st_err_webdav
    Problem.UPDATE -> R.string.ns_st_err_update
    Problem.FORMAT -> R.string.ns_st_err_format
    Problem.LAYOUT -> R.string.ns_st_err_layout
    Problem.NAME_TAKEN -> R.string.ns_st_err_name
    else -> R.string.ns_st_err
}

// Kleine Zeile über die nach dem Aktualisieren vorgenommenen Normalisierungen — klappbar,
// damit sie die Karte nicht überlädt. Ausblendbar.
@Composable
private fun MigrationLine(report: List<String>) {
    // The expanded state is only remembered in the composition and always starts collapsed.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = !open }) {
        Text(stringResource(R.string.ns_migrate_show))
    }
    if (open) {
        report.forEach { line -> NHint("• $line") }
        // Hiding clears the stored report, so the line disappears for good and does not come back
        // on recomposition.
        TextButton(onClick = { Nas.store.migrationReport = emptyList() }) {
            Text(stringResource(R.string.ns_migrate_hide))
        }
    }
}

// Handlungs-Hinweis: der Button öffnet die gewählte VPN-App; ohne bekannte App
// trägt er die Android-Bezeichnung.
@Composable
private fun VpnHint(pkg: String) {
    val ctx = LocalContext.current
    InfoBox(Msg.Kind.WARN, stringResource(R.string.ns_vpn_unreachable)) {
        Button(onClick = { Vpn.open(ctx, pkg) }) {
            // KNOWN_APPS pairs a display name with a package. An unmatched package, including an
            // empty one, falls back to the Android label.
            val name = Vpn.KNOWN_APPS.firstOrNull { it.second == pkg }?.first ?: stringResource(R.string.ns_vpn_android)
            Text(stringResource(R.string.ns_vpn_open, name))
        }
    }
}

@Composable
private fun WhereCard(showDevice: Boolean = true) {
    val store = Nas.store
    val x = store.settings()
    NCard {
        NTitle(stringResource(R.string.ns_where))
        HelpBox(R.string.ns_help_where, "")
        CheckRow(stringResource(R.string.ns_where_nas), x.useNas) { v ->
            store.update { y -> y.copy(useNas = v) }
            Nas.host.settingsChanged()
        }
        CheckRow(stringResource(R.string.ns_where_online), x.useOnline) { v ->
            store.update { y -> y.copy(useOnline = v, services = if (v && y.services.isEmpty()) listOf(OnlineService(id = "s1", folder = Nas.host.newInstallFolder)) else y.services) }
            Nas.host.settingsChanged()
        }
        // Cloud: noch nicht verfügbar, nur angezeigt.
        CheckRow(stringResource(R.string.ns_where_cloud_soon), false, false) {}
        // Endgeräte-Name nur auf Wunsch
        if (showDevice) {
            var name by remember { mutableStateOf(store.deviceName) }
            // The field keeps its own text, so blank input stays visible while the store keeps the
            // last non-blank name. A locked device name is never written.
            OutlinedTextField(
                    value = name, onValueChange = { v ->
                        name = v
                        if (!store.deviceLocked && v.isNotBlank()) store.deviceName = v
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !store.deviceLocked,
                    label = { Text(stringResource(R.string.ns_device_name)) },
                    singleLine = true
            )
            NHint(stringResource(if (store.deviceLocked) R.string.ns_device_locked else R.string.ns_device_hint))
        }
    }
}

// Strukturierte Meldungen: jede Meldung als eigene Box nach ihrer Art.
@Composable
fun Results(msgs: List<Msg>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        msgs.forEach { msg -> InfoBox(msg.kind, msgText(msg)) }
    }
}
