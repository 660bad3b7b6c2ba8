package com.example.pitbox

import android.content.Context
import android.net.Uri

/** Enregistre les données lues à côté de la vidéo produite. */
private fun keepSaved(ctx: Context, out: Uri?, m: Gpmf.Read): Boolean =
    GpmfSide.save(ctx, out!!, m)
