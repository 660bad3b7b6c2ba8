package com.example.pitbox

import android.graphics.Color

/**
 * Logique des lumières de passage de rapport : combien de LED s'allument,
 * selon le régime, le rupteur et le régime maximum.
 *
 * Avant le rupteur on remplit les LED non rouges sur les 1 500 derniers
 * tours. Au rupteur les LED rouges commencent à s'allumer, jusqu'à 150
 * tours sous le régime maximum.
 */
object ShiftLights {

    /** Nombre de LED des lumières. */
    const val N = 10

    /**
     * Position le long de la ligne, de 0.0 (vert) à 1.0 (rouge). Hors F1,
     * de gauche à droite. En mode F1, les deux extrémités sont vertes et
     * le rouge est au milieu.
     */
    private fun pos(k: Int, n: Int, f1: Boolean): Float {
        // In F1 mode the index becomes twice the distance to the nearer end, so with 10 LEDs
        // positions 4 and 5 reach 8/9 and both ends stay at 0.
        val i = if (f1) Math.min(k, n - 1 - k) * 2f else k.toFloat()
        return i / (n - 1)
    }

    /** La LED k est-elle dans la zone rouge ? */
    fun isRed(k: Int, n: Int, f1: Boolean): Boolean = pos(k, n, f1) >= 0.75f

    /**
     * Les LED à allumer pour un régime donné, selon le mode. Hors F1 :
     * les premières de gauche à droite. En F1 : depuis les deux
     * extrémités vers le milieu.
     */
    fun lit(rpm: Float, redline: Float, max: Float, f1: Boolean): Set<Int> {
        val count = count(rpm, redline, max, f1)
        // In F1 mode an odd count rounds up, so 3 lights 0, 1, 8 and 9.
        if (!f1) return (0 until count).toSet()
        // Autant de LED de chaque côté, en partant des extrémités.
        val half = (count + 1) / 2
        val left = (0 until half)
        val right = (0 until half).map { N - 1 - it }
        return (left + right).toSet()
    }

    /**
     * Combien de LED allumer (0..[N]).
     *
     * @param rpm le régime actuel.
     * @param redline le rupteur.
     * @param max le régime maximum.
     * @param f1 disposition F1 (rouge au milieu).
     */
    fun count(rpm: Float, redline: Float, max: Float, f1: Boolean = false): Int {
        val start = redline - 1500f
        // Le max doit rester au-dessus du rupteur.
        val end = maxOf(max - 150f, redline + 1f)

        if (rpm < start) return 0

        // Nombre de LED avant le rouge.
        val lastNotRed = (0 until N).count { !isRed(it, N, f1) }
        // With 10 LEDs outside F1, 7 are not red, so this is 8.
        val redStart = lastNotRed + 1

        if (rpm < redline) {
            // On remplit pendant 1 500 tours.
            val fraction = (rpm - start) / 1500f
            // Truncates: redline 7000, rpm 6250 gives 0.5 × 7 = 3 LEDs.
            return (fraction * lastNotRed).toInt().coerceIn(0, lastNotRed)
        }

        // Au-dessus du rupteur, les LED rouges s'ajoutent jusqu'au max.
        val redCount = N - redStart + 1
        val fraction = (rpm - redline) / (end - redline)
        // Redline 7000, max 8000 gives end 7850; at 7425 rpm the fraction is 0.5, so 8 + 1 = 9
        // LEDs.
        return (redStart + (fraction * redCount).toInt()).coerceIn(redStart, N)
    }

    /**
     * Couleur de la LED k : vert, puis jaune, puis rouge.
     */
    fun color(k: Int, n: Int, f1: Boolean): Int {
        val p = pos(k, n, f1)
        return when {
            p < 0.4f -> Color.rgb(40, 200, 80)
            p < 0.75f -> Color.rgb(250, 200, 30)
            else -> Color.rgb(235, 50, 45)
        }
    }
}
