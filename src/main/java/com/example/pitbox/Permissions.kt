package com.example.pitbox

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Encart récapitulatif : « N autorisation(s) manquante(s) », avec le bouton qui
 * ouvre la vue complète [PermissionsScreen]. Rappel de l'état — vivant
 * (se met à jour via [AppPermissions.tick]).
 */
@Composable
fun PermissionsSummary(onOpen: () -> Unit) {
    val ctx = LocalContext.current
    // Reading tick looks unused, but it subscribes this composable, so missing(ctx) is recomputed
    // each time tick changes.
    val tick = AppPermissions.tick.intValue
    val missing = AppPermissions.missing(ctx)
    PCard {
        CardTitle(stringResource(R.string.perms_title))
        Text(
            if (missing == 0) stringResource(R.string.perms_summary_ok)
            else stringResource(R.string.perms_summary_missing, missing),
            color = if (missing == 0) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold,
        )
        PButton(stringResource(R.string.perms_open), onOpen, Modifier.fillMaxWidth())
    }
}

/**
 * Vue complète des autorisations : une carte par permission (état, pourquoi,
 * action). Se réactualise quand [AppPermissions.tick] change.
 */
@Composable
fun PermissionsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val tick = AppPermissions.tick.intValue // observé : recompose quand tick change.

    // Permissions dangereuses : on se souvient de celles qui ont été refusées
    // pour basculer, sur les appels suivants, vers l'ouverture des réglages
    // plutôt que de relancer la popup.
    val refused = remember { mutableStateMapOf<String, Boolean>() }
    // Permission en cours de demande (la popup système donne le résultat).
    var asking by remember { mutableStateOf<AppPermissions.Perm?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val p = asking
        if (p != null) {
            RunLog.i("autorisations", "${p.id} : ${if (granted) "accordée" else "refusée"}")
            // Refusals are kept only in remember state, so leaving this screen forgets them and
            // the next tap shows the system popup again.
            if (!granted) refused[p.id] = true
            // Bumping tick recomposes every reader, including PermissionsSummary, so both views
            // reread the granted state.
            AppPermissions.tick.intValue++ // rafraîchit l'état affiché.
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader(stringResource(R.string.perms_title), onBack)

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HintText(stringResource(R.string.perms_intro))

            // One card per entry, in the order of AppPermissions.all.
            for (perm in AppPermissions.all) {
                val applies = AppPermissions.applies(perm)
                val ok = AppPermissions.granted(ctx, perm)
                PCard {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(perm.title),
                            Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Text(
                            stringResource(if (ok) R.string.perm_ok else R.string.perm_missing),
                            color = when {
                                // Green when granted, the theme error colour when a missing
                                // permission is not just advised, amber when it is advised.
                                ok -> Color(0xFF2E9E5B)
                                !perm.advised -> MaterialTheme.colorScheme.error
                                // Conseillée mais pas bloquante : simple suggestion.
                                else -> Color(0xFFB07A00)
                            },
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    BodyText(stringResource(perm.why))

                    // Order matters: AUTO wins over everything, and a permission that does not
                    // apply never gets a button, even when it reads as not granted.
                    when {
                        // Rien à faire : l'état est lu tel quel (et accordé par le système).
                        perm.kind == AppPermissions.Kind.AUTO ->
                            HintText(stringResource(R.string.perm_auto))
                        // N/A sur cette version d'Android : ni bloquant ni accordable.
                        !applies -> HintText(stringResource(R.string.perm_not_needed))
                        // Once granted, only RUNTIME permissions and the "battery" entry get a
                        // manage button; other granted ones show nothing here.
                        ok -> if (perm.kind == AppPermissions.Kind.RUNTIME || perm.id == "battery") {
                            // Déjà accordée : lien vers les réglages pour la gérer.
                            PSecondaryButton(stringResource(R.string.perm_manage), onClick = {
                                AppPermissions.openSettings(ctx, perm)
                            })
                        }
                        perm.kind == AppPermissions.Kind.SPECIAL -> {
                            if (perm.advised) HintText(stringResource(R.string.perm_advised))
                            PButton(stringResource(R.string.perm_allow), onClick = {
                                AppPermissions.openSettings(ctx, perm)
                            })
                        }
                        else -> {
                            // RUNTIME manquante : la popup, ou les réglages si refusée.
                            val deniedBefore = refused[perm.id] == true
                            if (deniedBefore) HintText(stringResource(R.string.perm_refused))
                            PButton(
                                stringResource(
                                    if (deniedBefore) R.string.perm_open_settings else R.string.perm_allow
                                ),
                            onClick = {
                                // After a refusal the popup is not requested again; the user is
                                // sent to the system settings instead.
                                if (deniedBefore) AppPermissions.openSettings(ctx, perm)
                                else {
                                    // asking must be set before launch, because the result
                                    // callback uses it to know which permission answered.
                                    asking = perm
                                    // An entry with a null permission launches nothing.
                                    perm.permission?.let { launcher.launch(it) }
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}
