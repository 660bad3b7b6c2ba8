package com.example.pitbox

import android.content.Context

/** Demande le réseau Wi-Fi de la GoPro pour l'aperçu. */
internal suspend fun joinGoProForPreview(app: Context?) {
    // Same reason string as the leave in leaveWhenJoined; app must not be null.
    val joined = GoProNet.join(app!!, "aperçu prêt")
    if (joined != null) RunLog.i("gopro", "Wi-Fi de la GoPro préparé pour l'aperçu")
}
