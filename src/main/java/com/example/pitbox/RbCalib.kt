package com.example.pitbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Calibration capteur RaceBox : à l'arrêt, l'accélération mesurée donne le
 * vecteur gravité qu'on applique ensuite pour tout remettre à plat (axe Z
 * vertical). Stockée par jour (yyyy-MM-dd).
 */
object RbCalib {
    /** Incrémenté quand la calibration du jour change, pour faire recomposer l'UI. */
    val tick: MutableIntState = mutableIntStateOf(0)
    /** Nombre d'échantillons d'une calibration. */
    const val SAMPLES = 125
    /** Au-delà de ce déplacement moyen entre échantillons (en g), la mesure est
     *  jugée parasitée et rejetée. */
    const val MAX_SHAKE = 0.03
    /** Écart (en degrés) au vecteur calibré au-delà duquel un arrêt compte comme dérive. */
    const val DRIFT_DEG = 5.0

    data class Result(
        val g: DoubleArray,
        /** Écart moyen des échantillons au vecteur moyen (stabilité, en g). */
        val shake: Double,
        /** Écart de la gravité mesurée à l'axe Z pur (inclinaison d'install). */
        val tiltDeg: Double,
    )

    private fun len(a: DoubleArray) = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])

    fun angle(a: DoubleArray, b: DoubleArray): Double {
        val cos = ((a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (len(a) * len(b)))
            .coerceIn(-1.0, 1.0)
        return Math.toDegrees(acos(cos))
    }

    fun measure(s: List<DoubleArray>): Result? {
        if (s.size < 10) return null
        val m = DoubleArray(3) { i -> s.sumOf { it[i] } / s.size }
        if (len(m) < 0.5) return null
        val shake = s.sumOf {
            sqrt((it[0] - m[0]).let { d -> d * d } +
                (it[1] - m[1]).let { d -> d * d } +
                (it[2] - m[2]).let { d -> d * d })
        } / s.size
        return Result(m, shake, angle(m, doubleArrayOf(0.0, 0.0, 1.0)))
    }

    // Matrice de rotation (Rodrigues) qui amène le vecteur g sur l'axe Z.
    fun rotation(g: DoubleArray): Array<DoubleArray> {
        val n = len(g)
        val u = doubleArrayOf(g[0] / n, g[1] / n, g[2] / n)
        // v = u × Z
        val v = doubleArrayOf(u[1], -u[0], 0.0)
        val s2 = v[0] * v[0] + v[1] * v[1]
        val c = u[2]  // u·Z
        if (s2 < 1e-12) return if (c > 0) arrayOf(
            doubleArrayOf(1.0, 0.0, 0.0), doubleArrayOf(0.0, 1.0, 0.0),
            doubleArrayOf(0.0, 0.0, 1.0),
        ) else arrayOf( // antiparallèle : 180° autour de X
            doubleArrayOf(1.0, 0.0, 0.0), doubleArrayOf(0.0, -1.0, 0.0),
            doubleArrayOf(0.0, 0.0, -1.0),
        )
        val k = (1 - c) / s2
        val vx = arrayOf(
            doubleArrayOf(0.0, -v[2], v[1]),
            doubleArrayOf(v[2], 0.0, -v[0]),
            doubleArrayOf(-v[1], v[0], 0.0),
        )
        return Array(3) { i -> DoubleArray(3) { j ->
            val id = if (i == j) 1.0 else 0.0
            id + vx[i][j] + k * (vx[i][0] * vx[0][j] + vx[i][1] * vx[1][j] + vx[i][2] * vx[2][j])
        }}
    }

    fun apply(r: Array<DoubleArray>, x: Double, y: Double, z: Double) =
        DoubleArray(3) { i -> r[i][0] * x + r[i][1] * y + r[i][2] * z }

    /** Remet les échantillons à plat. */
    fun level(s: List<RbProto.Sample>, g: DoubleArray?): List<RbProto.Sample> {
        if (g == null) return s
        val r = rotation(g)
        return s.map {
            val a = apply(r, it.gX, it.gY, it.gZ)
            it.copy(gX = a[0], gY = a[1], gZ = a[2])
        }
    }

    fun vec(g: DoubleArray, at: Long) = g.joinToString(";") + ";" + at
    fun parse(s: String): Pair<DoubleArray, Long>? {
        val p = s.split(";").mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 4 }
            ?: return null
        return Pair(
            doubleArrayOf(p[0], p[1], p[2]),
            p[3].toLong(),
        )
    }

    fun today(): Pair<DoubleArray, Long>? =
        parse(Prefs.rbCalib(LocalDate.now().toString()))

    /** Dernière calibration toutes dates confondues, si différente d'aujourd'hui
     *  (« aujourd'hui » se voit déjà dans l'indicateur). */
    fun lastDate(): String? {
        val (date, _) = Prefs.lastRbCalib() ?: return null
        return if (date == LocalDate.now().toString()) null else shortDate(date)
    }

    /** Reprend la dernière calibration pour aujourd'hui — même vecteur, juste
     *  daté d'aujourd'hui. Refusé si aucune n'existe encore. */
    fun keepLast(): Boolean {
        val today = LocalDate.now().toString()
        val (date, v) = Prefs.lastRbCalib() ?: return false   // rien à reprendre
        if (date == today) return true   // déjà d'aujourd'hui : ne rien écrire
        Prefs.setRbCalib(today, v)
        // Mémo : jour du geste et date source (voir keptFrom).
        Prefs.putStr("rbcal_kept", "$today|$date")
        RunLog.i("rbble",
            "Calibration du $date gardée pour aujourd'hui (appui court au départ)")
        tick.intValue++
        return true
    }

    /** Date source du vecteur gardé si le geste date d'aujourd'hui et qu'une
     *  calibration du jour existe ; null sinon. */
    fun keptFrom(): String? {
        val (day, from) = Prefs.str("rbcal_kept").split("|").takeIf { it.size == 2 }
            ?: return null
        if (day != LocalDate.now().toString()) return null
        today() ?: return null
        return shortDate(from)
    }

    private fun shortDate(iso: String): String = runCatching {
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMM",
            Locale.forLanguageTag(Prefs.lang.ifEmpty { "" })))
    }.getOrDefault(iso)
}
