package com.example.pitbox

/** Lignes à tracer : départ puis arrivée pour une session « run » dont les deux
 *  lignes sont complètes, sinon l'arrivée seule. */
fun TrackSession.mapLines(): List<Double> =
    if (isRun && startLine.size == 4 && finishLine.size == 4) startLine + finishLine else finishLine
