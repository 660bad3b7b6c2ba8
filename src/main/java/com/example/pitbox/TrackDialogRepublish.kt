package com.example.pitbox

// Republie une version (CircuitShare.republish).
internal suspend fun trackDialogRepublish(v: CircuitShare.Ver): Boolean =
    CircuitShare.republish(v.id)
