/*
 * Full-screen dashboard dialog for one day, drawn over the live snapshot that RbDash exposes. It
 * looks up the day in Repo, fetches that day's CircuitLine, prepares RbDash once per dayId and
 * hands it the line on every recomposition. While the dialog is in composition, the host view
 * keeps the screen on. Lap, delta and sector widgets appear only when the line has exactly four
 * entries. The OBD row appears only while Obd reports "connected".
 */
package com.example.pitbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Dashboard estilo RaceBox a pantalla completa, con la pantalla siempre encendida mientras está abierto.
// La vuelta, los sectores y el delta salen de RbDash.
@Composable
fun RbDashDialog(dayId: String, onDismiss: () -> Unit) {
    // If Repo has no such day, line becomes an empty list, so the size check further down shows
    // the no-line message instead of lap data.
    val day = Repo.day(dayId)
    val line = day?.let { CircuitLine.forDay(it.id) } ?: emptyList()
    val ctx = LocalContext.current
    // Prepara las fuentes de RbDash para el día al entrar.
    LaunchedEffect(dayId) { RbDash.prepare(ctx, dayId) }
    // Called directly in composition rather than inside an effect, so RbDash receives the current
    // line again on every recomposition of this dialog.
    RbDash.use(line)

    // Mantiene la pantalla encendida mientras el dash está abierto.
    val view = LocalView.current
    // Keyed on Unit, so the flag is set once on entering composition and cleared in onDispose when
    // the dialog leaves it. LocalView here is the host view outside the Dialog.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Single snapshot of RbDash.view read per recomposition; every field shown below (speed,
    // delta, lap, sectors, g) comes from this same value.
    val v = RbDash.view.value
    // usePlatformDefaultWidth = false lets the black Surface span the full width.
    // decorFitsSystemWindows = false draws content under the system bars, which is why the Column
    // adds statusBarsPadding and navigationBarsPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.dash_title), Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = onDismiss) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(20.dp), tint = Color.White)
                            androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.common_close), color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Velocidad en grande.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("${v.kmh}", color = Color.White, fontSize = 120.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Text(stringResource(R.string.dash_kmh), color = Color(0xFFAAAAAA), fontSize = 18.sp)
                }

                // Only a line of exactly four elements enables timing; any other count, including
                // the empty list from a missing day, shows dash_no_line.
                if (line.size != 4) {
                    Text(stringResource(R.string.dash_no_line), color = Color(0xFFFFD27A), style = MaterialTheme.typography.bodyLarge)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // A delta of zero or below gets a minus sign and green, above zero gets
                        // plus and red; for example -1234 ms shows "−1.23" and 560 ms shows
                        // "+0.56". The format uses the default locale, so the decimal separator
                        // can be a comma.
                        v.deltaMs?.let { d ->
                            val t = (if (d <= 0) "−" else "+") + "%.2f".format(kotlin.math.abs(d) / 1000.0)
                            Text(t, color = if (d <= 0) Color(0xFF4CD787) else Color(0xFFFF6B5E), fontSize = 64.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        }
                        // When lapMs is null, the dash_wait_line text takes the place of the
                        // running lap time.
                        Text(v.lapMs?.let { Units.lap(it) } ?: stringResource(R.string.dash_wait_line), color = Color.White, fontSize = 40.sp, fontFamily = FontFamily.Monospace)
                        // Last and best go through Units.lap, followed by the lap count, in the
                        // order the dash_last_best string expects.
                        Text(stringResource(R.string.dash_last_best, Units.lap(v.lastMs), Units.lap(v.bestMs), v.laps), color = Color(0xFFCCCCCC), fontSize = 18.sp)
                        // Tiempo predicho, solo si RbDash lo tiene.
                        v.predictedMs?.let { pred ->
                            Text(stringResource(R.string.dash_predicted, Units.lap(pred)), color = Color(0xFFCCCCCC), fontSize = 18.sp, fontFamily = FontFamily.Monospace)
                        }

                        // Sectores de la vuelta en curso, coloreados según SectorColor.
                        if (v.sectors.isNotEmpty()) {
                            androidx.compose.foundation.layout.Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each sector entry pairs a time with a colour code; code 0 gets
                                // white text, any other code black. Labels use i + 1, so the first
                                // sector reads 1. A null time shows sky_dash, and 23456 ms shows
                                // "23.46".
                                v.sectors.forEachIndexed { i, (ms, col) ->
                                    Column(Modifier.width(96.dp).background(Color(SectorColor.rgb(col)), RoundedCornerShape(10.dp)).padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text(stringResource(R.string.hud_sector, i + 1), color = if (col == 0) Color.White else Color.Black, fontSize = 14.sp)
                                        Text(ms?.let { "%.2f".format(it / 1000.0) } ?: stringResource(R.string.sky_dash), color = if (col == 0) Color.White else Color.Black, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                    }
                                }
                            }
                        }
                    }
                }

                // Fila OBD: solo aparece si Obd está conectado.
                val dash = stringResource(R.string.sky_dash)
                // Compared with the exact string "connected"; any other state hides the row.
                if (Obd.state.value == "connected") {
                    // A missing key falls back to the dash text. Otherwise the reading is
                    // converted with toInt() before display.
                    val rpm = Obd.values["rpm"]?.toInt()?.toString() ?: dash
                    val cool = Obd.values["coolant"]?.toInt()?.toString() ?: dash
                    Text(stringResource(R.string.dash_obd, rpm, cool), color = Color.White, fontSize = 26.sp, fontFamily = FontFamily.Monospace)
                }

                // Longitudinal then lateral g, each to two decimals in the default locale.
                Text(stringResource(R.string.dash_g, "%.2f".format(v.gLong), "%.2f".format(v.gLat)), color = Color(0xFF888888), fontSize = 14.sp)
            }
        }
    }
}
