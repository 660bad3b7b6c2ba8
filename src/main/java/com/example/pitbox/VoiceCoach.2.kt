package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

/** Carte de réglage du coach vocal : activation, temps au tour, conseils, et essai de la voix. */
@Composable
fun VoiceCoachCard() {
  // Local copies of the VoiceCoach settings drive recomposition. Each switch writes both the local
  // state and VoiceCoach so the two stay in step.
  var on by remember { mutableStateOf(VoiceCoach.on) }
  var lap by remember { mutableStateOf(VoiceCoach.sayLap) }
  var tip by remember { mutableStateOf(VoiceCoach.sayTip) }
  PCard {
    CardTitle(stringResource(R.string.vc_title))
    HintText(stringResource(R.string.vc_hint))
    SwitchRow(stringResource(R.string.vc_on), on, { on = it; VoiceCoach.on = it })
    // The lap, tip and test controls are shown only while the coach is enabled.
    if (on) {
      SwitchRow(stringResource(R.string.vc_lap), lap, { lap = it; VoiceCoach.sayLap = it })
      SwitchRow(stringResource(R.string.vc_tip), tip, { tip = it; VoiceCoach.sayTip = it })
      PSecondaryButton(stringResource(R.string.vc_test), {
        // The click runs outside composition, where stringResource is unavailable, so the sample
        // is read through the wrapped app context.
        VoiceCoach.say(AppLocale.wrap(PitBoxApp.instance).getString(R.string.vc_sample))
      })
      HintText(stringResource(R.string.vc_need))
    }
  }
}
