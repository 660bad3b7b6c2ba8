package com.example.pitbox

/**
 * Détection de dérive de la calibration RaceBox (RbCalib) en cours de session :
 *  - un arrêt stable (5 s d'immobilité) donne un vecteur gravité ;
 *  - au-delà de RbCalib.DRIFT_DEG d'écart du vecteur calibré, deux arrêts
 *    STABLES de suite lèvent l'alerte — une secousse unique ne suffit pas.
 * Une immobilité non stable (au-delà de RbCalib.MAX_SHAKE) ne compte jamais.
 */
class RbDrift(private val calib: () -> DoubleArray?) {
    var alert = false
        private set
    /** Classé sans suite pour cette session : l'alerte ne revient qu'après reset(). */
    var ignored = false
    private var inARow = 0
    private var stillFrom = -1L
    private var measuredThisStop = false
    private val buf = ArrayList<DoubleArray>()

    /** Nourrit depuis le flux. Retourne `true` quand l'alerte VIENT de se lever. */
    fun feed(s: RbProto.Sample, now: Long): Boolean {
        val cal = calib() ?: return false   // rien à dériver sans calibration
        if (s.speedMs > 3.0) {              // roule : l'arrêt est terminé
            stillFrom = -1; buf.clear(); measuredThisStop = false
            return false
        }
        if (s.speedMs > 0.5) return false   // avance lente : ni arrêt ni roulage
        if (stillFrom < 0) { stillFrom = now; buf.clear() }
        // les 2 premières secondes d'arrêt ne sont pas mesurées
        if (now - stillFrom >= 2000L)
            buf.add(doubleArrayOf(s.gX, s.gY, s.gZ))
        if (!measuredThisStop && now - stillFrom >= 5000L) {
            measuredThisStop = true
            val m = RbCalib.measure(buf) ?: return false
            if (m.shake > RbCalib.MAX_SHAKE) return false   // pas un arrêt propre
            inARow = if (RbCalib.angle(m.g, cal) > RbCalib.DRIFT_DEG) inARow + 1 else 0
            val was = alert
            alert = inARow >= 2 && !ignored
            return alert && !was
        }
        return false
    }

    /** Nouvelle session : repart propre. */
    fun reset() {
        alert = false; ignored = false; inARow = 0
        stillFrom = -1L; buf.clear(); measuredThisStop = false
    }
}
