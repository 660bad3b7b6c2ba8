package com.example.pitbox

// Expressions de l'avatar selon l'humeur.
object GommeFace {

    const val SIDE_TEXT = "PITBOX \u00b7 RACING \u00b7 PITBOX \u00b7 RACING \u00b7 "

    data class Face(
        val lid: Float = 0f,            // paupieres (gauche et, par defaut, droite)
        val lidR: Float? = null,        // override oeil droit (clin d'oeil)
        val pupil: String = "n",        // "big" / "small" / "star" / "n"
        val brows: List<Float>? = null, // 4 angles de sourcils
        val cheeks: Int = 0,            // joues, 0-3
    )

    /**
     * The when has no else, so each new Mood value needs a case here before it compiles.
     */
    fun of(m: Mood): Face = when (m) {
        Mood.CALM      -> Face(cheeks = 1)
        Mood.WORK      -> Face(lid = 0.2f, brows = listOf(2f, 0f, 0f, 2f))
        Mood.HAPPY     -> Face(pupil = "star", cheeks = 2)
        Mood.IMPATIENT -> Face(lid = 0.35f, brows = listOf(-1f, 2f, 2f, -1f))
        Mood.ERROR     -> Face(brows = listOf(3f, -5f, -5f, 3f))
        Mood.SLEEP     -> Face(lid = 1f)
        Mood.NIGHT     -> Face(lid = 0.55f)
        Mood.PAUSE     -> Face(cheeks = 2, brows = listOf(-4f, -6f, -6f, -4f))
        Mood.PROUD     -> Face(pupil = "small", brows = listOf(4f, -8f, -8f, 4f))
        Mood.PANIC     -> Face(lid = 0.4f, cheeks = 1)
        Mood.MELT      -> Face(lid = 0.3f)
        Mood.FROZEN    -> Face(lid = 0.45f, brows = listOf(4f, -5f, -5f, 4f))
        Mood.FLAT      -> Face(pupil = "big", cheeks = 1)
        /**
         * lidR sets the right eye apart from lid, giving the wink; the brows are asymmetric too,
         * unlike the mirrored a,b,b,a lists elsewhere.
         */
        Mood.PEEK      -> Face(lid = 0.45f, lidR = 0.15f, brows = listOf(0f, 0f, -6f, -2f))
        Mood.SIDE      -> Face(cheeks = 2)
        Mood.DANCE     -> Face(cheeks = 1, brows = listOf(-3f, -3f, -3f, -3f))
        Mood.SPORT     -> Face(pupil = "big", brows = listOf(3f, -5f, -5f, 3f))
        Mood.WORRY     -> Face(pupil = "big", cheeks = 1)
        Mood.TIP       -> Face(lid = 0.35f, cheeks = 3, brows = listOf(-3f, 4f, 4f, -3f))
        Mood.POUT      -> Face(lid = 0.15f, pupil = "small", brows = listOf(-3f, 5f, 5f, -3f))
        Mood.LASER     -> Face(cheeks = 1)
        Mood.SUN       -> Face(cheeks = 2)
        Mood.BEANIE    -> Face(pupil = "star", cheeks = 2)
        Mood.GIFT      -> Face(lid = 1f)
        Mood.HELMET    -> Face()
    }

    /** Bonjour du mois: l'avatar prend le chapeau saisonnier. */
    fun hello(month: Int): Mood = when (month) {
        // Months are taken as 1-12; any other value, including 0, gets HELMET.
        1, 2, 12 -> Mood.BEANIE   // hiver
        6, 7, 8  -> Mood.SUN      // ete
        else     -> Mood.HELMET
    }

    /** Le mode laser n'est permis qu'en mode fantaisie; sinon l'avatar passe en FLAT. */
    fun allowed(m: Mood, funny: Boolean): Mood =
        if (m == Mood.LASER && !funny) Mood.FLAT else m
}
