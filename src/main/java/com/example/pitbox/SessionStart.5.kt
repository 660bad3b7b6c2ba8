package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tuile de calibrage du téléphone : un tap cale s'il ne l'est pas encore,
// un appui long recale à tout moment.
@Composable
private fun PhoneTile(extGps: Boolean) {
    val ctx: Context = LocalContext.current
    val ok = AccCalib.calibratedToday
    // While busy, both tap and long press are disabled and the progress bar is drawn. Otherwise -1
    // hides the bar.
    val busy = AccCalib.busy.value
    Row(
        Modifier
            .fillMaxWidth()
            .height(if (ok) 100.dp else 88.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(if (ok) 0xFF1E7A46 else 0xFFB7791F))
            .calibBar(if (busy) AccCalib.progress.floatValue else -1f)
            .combinedClickable(
                enabled = !busy,
                onClick = { if (!ok) AccCalib.calibrateNow(ctx) },
                onLongClick = {
                    AccCalib.calibrateNow(ctx)   // (re)caler maintenant, à la demande
                    RunLog.i("gps", "Calibrage du téléphone lancé (appui long sur la tuile)")
                })
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (ok) "✅" else "⚠️", fontSize = 40.sp)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                stringResource(if (extGps) R.string.l386_phone_acc else R.string.l386_phone_both),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            // Branch order matters: a running measurement always shows the measuring text first.
            val hint = when {
                busy -> stringResource(R.string.acc_measuring)
                // A failed last measurement outranks "ok", so the shaky hint shows even when
                // calibrated today. A null result does not count as a failure.
                AccCalib.lastOk.value == false -> stringResource(R.string.acc_shaky)
                ok -> stringResource(R.string.st_phone_ok, Prefs.str("acc_calib_at"))
                else -> stringResource(R.string.st_phone_todo)
            }
            Text(
                hint,
                color = Color.White, fontSize = 15.sp,
            )
            // Shown only when calibrated and idle, because a tap then does nothing and only a long
            // press recalibrates.
            if (ok && !busy) {
                Text(stringResource(R.string.l345_recal),
                    color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            }
        }
    }
    if (!ok) HintText(stringResource(R.string.st_phone_anyway))
}

// Barre de progression en bas du contenu ; p < 0 : pas de barre.
private fun Modifier.calibBar(p: Float): Modifier =
    if (p < 0f) this
    else drawWithContent {
        drawContent()
        // Drawn after the content so the bar sits on top of it, a 7 dp strip along the bottom
        // edge. With p = 0.4 on a 300 px wide tile, the white part fills 120 px.
        val h = 7.dp.toPx()
        drawRect(Color.Black.copy(alpha = 0.25f), Offset(0f, size.height - h), Size(size.width, h))
        // Clamping keeps the white fill inside the tile even if progress goes past 1.
        drawRect(Color.White, Offset(0f, size.height - h),
            Size(size.width * p.coerceIn(0f, 1f), h))
    }
