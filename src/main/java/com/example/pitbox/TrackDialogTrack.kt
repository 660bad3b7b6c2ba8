package com.example.pitbox

// Charge la fiche en ligne d'un circuit et son historique de versions.
internal suspend fun trackDialogTrack(tr: CircuitShare.Track): Pair<CircuitShare.Online?, List<CircuitShare.Ver>> =
    CircuitShare.track(tr.key)
