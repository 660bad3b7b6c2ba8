package com.example.pitbox

import android.content.Context
import android.net.Uri

/** Lit les données GPMF de la vidéo. */
private fun readMedia(ctx: Context, uri: Uri) = Gpmf.read(ctx, uri)
