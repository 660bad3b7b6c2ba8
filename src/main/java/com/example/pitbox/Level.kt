package com.example.pitbox

/**
 * Уровень пользователя: rookie/gentleman/pro.
 *
 * Определяет, какие элементы интерфейса скрыты (таблица [HIDDEN]) и какие
 * функции доступны ([expertAllowed] / [claudeAllowed] / [nasAllowed] /
 * [ttRemindDefault] / [trafficAllowed]).
 */
object Level {
    /**
     * Any stored value other than these three strings is treated as PRO by of(), so an unknown or
     * missing level unlocks every feature.
     */
    const val ROOKIE = "rookie"
    const val GENTLEMAN = "gentleman"
    const val PRO = "pro"

    /** Все уровни по порядку. */
    val ALL = listOf(ROOKIE, GENTLEMAN, PRO)

    /** v → уровень; всё чужое/пустое = pro. */
    fun of(v: String?) = if (v in ALL) v!! else PRO

    /** Эксперт доступен всем уровням, кроме rookie. */
    fun expertAllowed(level: String) = of(level) != ROOKIE

    /** Claude — только PRO. */
    fun claudeAllowed(level: String) = of(level) == PRO

    /** Claude: уровень PRO и [claudeUsable]. */
    val claude: Boolean get() = claudeAllowed(Prefs.level) && claudeUsable

    /** НАС доступен всем уровням, кроме rookie. */
    fun nasAllowed(level: String) = of(level) != ROOKIE

    /** Напоминалка TT: дефолт галочки «Напоминать». */
    fun ttRemindDefault(level: String) = of(level) != ROOKIE

    /** Карта трафика — только PRO. */
    fun trafficAllowed(level: String) = of(level) == PRO

    // ── таблица скрытых элементов по уровням ──────────────────────────────
    val HIDDEN = mapOf(
        ROOKIE to setOf(
            "tab_debrief", "f_pbx", "day_tt", "day_torque", "day_startcold", "day_prep",
            "day_rem", "day_fuel", "day_notes", "day_share",
            "s_weather", "s_press", "s_pyro", "s_setup", "s_adv",
            "s_tnotes", "s_rb_exp", "s_marks", "s_hr",
            "car_stats", "car_ctek", "car_tyres", "car_book",
            "set_debrief", "set_nearby", "set_other",
        ),
        GENTLEMAN to setOf("car_ctek", "s_rb_exp"),
    )

    // ── можно ли показать элемент [id] на уровне [level] ─────────────────
    // debrief=true — в дебрифе показываем всё; иначе скрываем по таблице уровня.
    fun shows(id: String, level: String, debrief: Boolean = false) =
        debrief || id !in HIDDEN[of(level)].orEmpty()

    /**
     * This is the raw stored value, not passed through of(), so rookie is true only for the exact
     * string "rookie".
     */
    val current: String get() = Prefs.level
    val rookie: Boolean get() = current == ROOKIE
    // Показывать ли настройку Claude — по уровню, без проверки подключения.
    val claudeSetup: Boolean get() = claudeAllowed(current)

    // Расходы — только PRO
    val costs: Boolean get() = of(current) == PRO
    /**
     * These go through of(), so an unrecognised stored level gets PRO access here.
     */
    val nas: Boolean get() = nasAllowed(current)
    val traffic: Boolean get() = trafficAllowed(current)

    // ── видимость элемента для текущего уровня с учётом режима дебрифа ──
    fun show(id: String): Boolean {
        // If reading Debrief.on throws, the element is treated as outside debrief mode and the
        // level table applies.
        val dbg = runCatching { Debrief.on }.getOrDefault(false)
        return shows(id, current, dbg)
    }
}
