package com.example.pitbox

/**
 * Reazioni del mascottino ai gesti: ogni gesto sceglie un tipo di battuta.
 * Dopo SULK_AFTER tap ravvicinati il mascottino mette il MUSO.
 */
object GommePoke {

    enum class Gesture { TAP, DOUBLE, LONG }

    /** Tipo di reazione; [secs] è la durata della bolla in secondi. */
    enum class Kind(val secs: Float) {
        LOOK(1.3f), SURPRISE(1.5f), LAUGH(2.2f), YAWN(2.4f),
        GRUMPY(2.6f), SULK(5f), SPIN(1.6f), BURN(2.4f),
    }

    /** Tap ravvicinati a partire dai quali il malumore si fa MUSO. */
    const val SULK_AFTER = 6
    const val WINDOW = 8f

    /**
     * [recent] = tap recenti; [sulking] = già imbronciata;
     * [rare] decide le reazioni rare (SPIN, BURN).
     */
    fun react(g: Gesture, sleeping: Boolean, recent: Int,
              sulking: Boolean, rare: Float): Kind {
        // Sulking wins over everything, sleep included: once recent reaches SULK_AFTER (6), any
        // gesture gives SULK.
        if (sulking || recent >= SULK_AFTER) return Kind.SULK
        // While sleeping the gesture is ignored; from the second recent tap the yawn turns grumpy.
        if (sleeping) return if (recent >= 2) Kind.GRUMPY else Kind.YAWN
        return when {
            g == Gesture.LONG -> Kind.LAUGH
            g == Gesture.DOUBLE -> Kind.SURPRISE
            // Rare reactions come only from plain taps: rare below 0.04 spins, from 0.04 up to
            // 0.08 burns.
            rare < 0.04f -> Kind.SPIN
            rare < 0.08f -> Kind.BURN
            else -> Kind.LOOK
        }
    }

    /** Il risorsaId della tabella della tipologia. */
    fun lines(k: Kind): Int = when (k) {
        // The when is exhaustive, so a new Kind must be mapped here before it compiles.
        Kind.LOOK -> R.array.gomme_poke_look
        Kind.SURPRISE -> R.array.gomme_poke_surprise
        Kind.LAUGH -> R.array.gomme_poke_laugh
        Kind.YAWN -> R.array.gomme_poke_yawn
        Kind.GRUMPY -> R.array.gomme_poke_grumpy
        Kind.SULK -> R.array.gomme_poke_sulk
        Kind.SPIN -> R.array.gomme_poke_spin
        Kind.BURN -> R.array.gomme_poke_burn
    }
}
