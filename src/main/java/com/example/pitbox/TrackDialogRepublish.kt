package com.example.pitbox

// Republie une version (CircuitShare.republish).
private suspend fun trackDialogRepublish(v: CircuitShare.Ver): Boolean =
    CircuitShare.republish(v.id)
