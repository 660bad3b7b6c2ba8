package com.example.pitbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
fun DevModeCard() {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notif = remember { mutableStateOf(DevMode.notifInApp) }
    // These strings are resolved during composition because stringResource is composable and
    // cannot be called from inside the coroutines below.
    val err = mapOf(
        "code" to androidx.compose.ui.res.stringResource(R.string.l316_bad_code),
        "rate" to androidx.compose.ui.res.stringResource(R.string.l316_rate),
        "refused" to androidx.compose.ui.res.stringResource(R.string.l316_refused),
        "offline" to androidx.compose.ui.res.stringResource(R.string.l316_offline),
    )
    val okTxt = androidx.compose.ui.res.stringResource(R.string.l316_paired)
    PCard {
        CardTitle(androidx.compose.ui.res.stringResource(R.string.l316_title))
        if (!DevMode.paired.value) {
            HintText(androidx.compose.ui.res.stringResource(R.string.l316_hint))
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.uppercase().take(12) },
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
                        // The code is checked again at send time even though the button is
                        // disabled without a valid code. busy must be reset before the early
                        // return, or the button stays disabled.
                        val c = DevMode.cleanCode(code.value) ?: run {
                            msg.value = err["code"].orEmpty(); busy.value = false; return@launch
                        }
                        when (val r = AdminApi.nfPair(c, name.value.trim(), DevMode.cert)) {
                            is NfResult.Ok -> {
                                DevMode.setSid(r.sid)
                                DevMode.notifInApp = r.notifInApp
                                DevMode.paired.value = true
                                code.value = ""; name.value = ""
                                msg.value = okTxt
                            }
                            else -> msg.value = err[(r as NfResult.Err).code] ?: r.code
                        }
                        busy.value = false
                    }
                },
                enabled = !busy.value && DevMode.cleanCode(code.value) != null,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            HintText(androidx.compose.ui.res.stringResource(R.string.l316_on))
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
                        // The session id is read before clearPairing so the server unpair call
                        // still gets it after the local pairing state is cleared. The local state
                        // is cleared first, so the card switches back even if the network call
                        // fails.
                        val sid = DevMode.sid
                        DevMode.clearPairing()
                        if (sid.isNotBlank()) AdminApi.nfUnpair(sid, DevMode.cert)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (msg.value.isNotEmpty()) HintText(msg.value)
    }
}
