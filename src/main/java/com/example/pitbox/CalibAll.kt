package com.example.pitbox

import androidx.compose.ui.graphics.Color

/**
 * « Calibrer tout » : un bouton unique qui vise le Racebox et le téléphone à la fois.
 */
object CalibAll {
    /** Le bouton n'est affiché que hors enregistrement, avec un Racebox branché et un téléphone prêt. */
    fun shows(recording: Boolean, rbConnected: Boolean, phoneOk: Boolean): Boolean =
        !recording && rbConnected && phoneOk

    /** Cibles éligibles : un Racebox branché qui n'est pas déjà en calibration, et/ou un téléphone
     *  prêt qui n'est pas déjà en calibration. À l'enregistrement : aucune. */
    fun targets(recording: Boolean, rbConnected: Boolean, rbBusy: Boolean, phoneOk: Boolean, phoneBusy: Boolean): Pair<Boolean, Boolean> =
        if (recording) false to false else (rbConnected && !rbBusy) to (phoneOk && !phoneBusy)

    /** Avancement du libellé : moyenne des calibrations actives, bornée à [0,1] ; `-1` =
     *  indéterminé lorsqu'aucune n'expose d'avancement. */
    fun progress(running: List<Float>): Float =
        if (running.isEmpty()) -1f else running.average().toFloat().coerceIn(0f, 1f)

    val VIOLET = Color(0xFF6A3FB0)
}
