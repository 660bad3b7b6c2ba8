package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Дэши пилота: раскладки HUD по шейпам экрана, хранение в Prefs. */
object Dash {
    var fromMenu: Boolean = false
    /** Счётчик изменений: растёт при каждой записи, читается в sets/defaultId. */
    val tick = mutableIntStateOf(0)
    /** Счётчики команд «следующий»/«предыдущий» дэш. */
    val next = mutableIntStateOf(0)
    val prev = mutableIntStateOf(0)
    val open = mutableStateOf(false)
    /** True while the dashboard screen is shown (swipes there change the set). */
    @Volatile var swipeArmed: Boolean = false

    /** Square and landscape shape codes, as stepDashboard uses them ("p" is portrait). */
    const val SHAPE_SLIM = "s"
    const val SHAPE_LINEAR = "l"

    /** Длительность анимации входа/выхода, мс. */
    const val PERF_IN_MS = 250
    const val PERF_OUT_MS = 800
    /** Время показа кнопки, мс. */
    const val PERF_BTN_MS = 5000L

    /** Видимый элемент HUD с позицией и размером. */
    private fun makeItem(id: String, x: Float, y: Float, size: Float) = HudItem(id, true, x, y, size)
    /** Раскладка по умолчанию по ориентации. */
    fun defaults(portrait: Boolean): List<HudItem> = defaults(portraitShape(portrait))

    /** Раскладка по умолчанию для шейпа ("l"/"p"/"s"). */
    fun defaults(shape: String): List<HudItem> {
        val raw = when (shape) {
            // квадрат: спидометр+круг+дельта вверху, сектора центр, телеметрия/динамика низ
            "s" -> listOf(makeItem("speed", .04f, .04f, .44f), makeItem("lap", .52f, .04f, .44f),
                makeItem("delta", .58f, .24f, .32f), makeItem("sectors", .04f, .44f, .92f),
                makeItem("rpm", .04f, .64f, .56f), makeItem("coolant", .64f, .64f, .32f),
                makeItem("gmeter", .66f, .78f, .28f))
            // портрет: элементы стопкой сверху вниз
            "p" -> listOf(makeItem("speed", .10f, .04f, .80f), makeItem("lap", .06f, .30f, .88f),
                makeItem("delta", .20f, .40f, .60f), makeItem("sectors", .06f, .52f, .88f),
                makeItem("rpm", .06f, .64f, .88f), makeItem("coolant", .25f, .76f, .50f),
                makeItem("gmeter", .30f, .84f, .40f))
            // ландшафт: верхний ряд — спидометр/круг/дельта, центр — сектора, низ — rpm/coolant/gmeter
            else -> listOf(
                makeItem("speed",    .03f, .05f, .34f),
                makeItem("lap",      .40f, .05f, .30f),
                makeItem("delta",    .74f, .05f, .23f),
                makeItem("sectors",  .40f, .30f, .57f),
                makeItem("rpm",      .03f, .55f, .40f),
                makeItem("coolant",  .47f, .62f, .22f),
                makeItem("gmeter",   .78f, .55f, .17f))
        }
        val norm = HudLayout.normalize(raw)
        val shown = setOf("speed", "lap", "delta", "sectors", "rpm", "coolant", "gmeter")
        // Items that normalize returns with ids outside this set are kept but hidden.
        return norm.map { if (it.id in shown) it else it.copy(on = false) }
    }

    /** Портрет, если высота не меньше ширины. */
    fun portraitFor(wDp: Int, hDp: Int) = hDp >= wDp

    /** Шейп по пропорции w/h: почти-квадрат (0.8..1.25) — "s", уже — "p", шире — "l". */
    fun shapeFor(wDp: Int, hDp: Int): String {
        // Zero or negative height counts as 1. For 400x500 r = 0.8, giving "s"; for 300x500 r =
        // 0.6, giving "p".
        val r = wDp.toFloat() / hDp.coerceAtLeast(1)
        return if (r in SQ_MIN..SQ_MAX) "s" else if (r < SQ_MIN) "p" else "l"
    }
    const val SQ_MIN = 0.8f; const val SQ_MAX = 1.25f
    private fun portraitShape(portrait: Boolean) = if (portrait) "p" else "l"

    /** Ратио холста (w/h): 6/13 портрет, 1.0 квадрат, 13/6 ландшафт. */
    fun ratio(portrait: Boolean) = ratio(portraitShape(portrait))
    fun ratio(shape: String): Float = when (shape) { "p" -> 0.46153846f; "s" -> 1f; else -> 2.1666667f }

    /** Вписать прямоугольник с отношением r в (w, h): [x, y, ширина, высота]. */
    fun fit(w: Float, h: Float, r: Float): List<Float> =
        if (w / h.coerceAtLeast(1f) > r) {
            // The area is wider than r, so full height with bars at the sides. For w=1000, h=400
            // and r=13/6, bw ≈ 866.7 and x ≈ 66.7.
            val bw = h * r
            listOf((w - bw) / 2f, 0f, bw, h)
        } else {
            // The area is narrower than or equal to r, so full width with bars above and below.
            val bh = w / r
            listOf(0f, (h - bh) / 2f, w, bh)
        }

    /** Ключ прежней одиночной раскладки шейпа в Prefs. */
    private fun key(shape: String) = when (shape) { "p" -> "dash_portrait"; "s" -> "dash_square"; else -> "dash_landscape" }

    /** Флаг ghost-режима в Prefs. */
    var ghostOn: Boolean
        get() = Prefs.str("dash_ghost") != "0"   // дефолт вкл
        set(v) { Prefs.putStr("dash_ghost", if (v) "" else "0"); tick.intValue++ }

    data class Set(val id: String, val name: String, val layout: String)

    /** Шаг по свайпу: влево на min и дальше — следующий, вправо — предыдущий, иначе null. */
    fun swipeStep(dx: Float, min: Float): Int? = when {
        /**
         * A leftward swipe has negative dx. A movement of exactly min still counts.
         */
        dx <= -min -> 1
        dx >= min -> -1
        else -> null
    }

    /** Кольцевой шаг по индексу. */
    fun stepIndex(i: Int, step: Int, size: Int): Int =
        if (size <= 0) 0 else (((i.coerceAtLeast(0) + step) % size) + size) % size

    /** Единый стор дэшей: {shape:{def:id,list:[{id,name,layout}]}}. */
    fun sets(shape: String): List<Set> {
        // Reading the counter makes Compose track this read, so every write() triggers
        // recomposition of callers; the value itself is unused.
        tick.intValue
        val root = runCatching { JSONObject(Prefs.str("dash_sets").ifEmpty { "{}" }) }.getOrDefault(JSONObject())
        val arr = root.optJSONObject(shape)?.optJSONArray("list")
        val list = if (arr == null) emptyList() else (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i); Set(o.optString("id"), o.optString("name"), o.optString("layout")) }
        if (list.isNotEmpty()) return list
        // нет сохранённых — один дэш из прежнего ключа раскладки
        return listOf(Set("main", "", Prefs.str(key(shape))))
    }

    fun defaultId(shape: String): String {
        // Same tracked read as in sets(), so the default id is re-read after each write.
        tick.intValue
        val root = runCatching { JSONObject(Prefs.str("dash_sets").ifEmpty { "{}" }) }.getOrDefault(JSONObject())
        val d = root.optJSONObject(shape)?.optString("def").orEmpty()
        val list = sets(shape)
        // A stored def that no longer matches any dash falls back to the first one; sets() never
        // returns an empty list, so first() cannot throw.
        return if (list.any { it.id == d }) d else list.first().id
    }

    /**
     * Only this shape's entry is replaced; the other shapes' entries are read back and kept as
     * they were.
     */
    private fun write(shape: String, list: List<Set>, def: String) {
        val root = runCatching { JSONObject(Prefs.str("dash_sets").ifEmpty { "{}" }) }.getOrDefault(JSONObject())
        val o = JSONObject().put("def", def).put("list", JSONArray(list.map { JSONObject()
            .put("id", it.id).put("name", it.name).put("layout", it.layout) }))
        root.put(shape, o)
        Prefs.setShared("dash_sets", root.toString())
        tick.intValue++
    }

    /** Дэши шейпа парами (shape, дэш). */
    fun allFor(shape: String): List<Pair<String, Set>> = sets(shape).map { shape to it }

    /** Код дэша, только если он относится к шейпу экрана; иначе (screen, null). */
    fun pickFitting(code: String?, screen: String): Pair<String, String?> {
        val picked = pick(code, screen)
        // The id is dropped when the code names a different shape.
        return if (picked.first != screen) screen to null else picked
    }

    /** Код дэша: чужой шейп — с префиксом «shape|», свой — голым id. */
    fun code(sh: String, id: String, screen: String) = if (sh == screen) id else "$sh|$id"

    /** Код дэша → (шейп, id). Код — id в шейпе экрана либо «shape|id». */
    fun pick(code: String?, screen: String): Pair<String, String?> = when {
        // A null code selects the screen's shape with no id, so callers use the default dash.
        code == null -> screen to null
        "|" in code -> code.substringBefore("|") to code.substringAfter("|")
        else -> screen to code
    }

    /** Слои дэша (по умолчанию — дефолтного) без hr/pip и видео-элементов. */
    fun layout(portrait: Boolean, id: String? = null): List<HudItem> = layout(portraitShape(portrait), id)

    fun layout(shape: String, id: String? = null): List<HudItem> {
        val list = sets(shape)
        // An unknown id falls back to the first dash.
        val set = list.firstOrNull { it.id == (id ?: defaultId(shape)) } ?: list.first()
        // сохранённая раскладка, а если её нет или она не читается — раскладка по умолчанию
        val base = HudConvert.items((HudLayout.fromJson(set.layout)) ?: defaults(shape))
        return base.filter { it.id != "hr" && it.id != "pip" && it.id !in Pilot.VIDEO_ONLY }
    }

    /** Сохранить слои в дэш (по умолчанию — дефолтный). */
    fun save(shape: String, items: List<HudItem>, id: String? = null) {
        val list = sets(shape)
        val target = id ?: defaultId(shape)
        // A target id that matches no dash changes nothing but still writes and bumps tick. When
        // the list came from the legacy fallback, this write moves the "main" dash into the shared
        // store.
        write(shape, list.map { if (it.id == target) it.copy(layout = HudLayout.toJson(items)) else it }, defaultId(shape))
    }

    /** Новый дэш — копия раскладки дефолтного. Возвращает id. */
    fun add(shape: String, name: String): String {
        // Only the first 8 characters of a random UUID are kept.
        val id = UUID.randomUUID().toString().take(8)
        // The new dash starts with the default dash's layout, or an empty string if it has none.
        val cur = sets(shape).firstOrNull { it.id == defaultId(shape) }?.layout.orEmpty()
        write(shape, sets(shape) + Set(id, name, cur), defaultId(shape))
        return id
    }

    fun rename(shape: String, id: String, name: String) =
        write(shape, sets(shape).map { if (it.id == id) it.copy(name = name) else it }, defaultId(shape))

    fun setDefault(shape: String, id: String) = write(shape, sets(shape), id)

    /** Удалить (последний не удаляется) — если удалён дефолтный, дефолтом станет первый оставшийся. */
    fun remove(shape: String, id: String) {
        val left = sets(shape).filter { it.id != id }
        // The last dash of a shape is never removed.
        if (left.isEmpty()) return
        // The default id is read before the write, so it still reflects the list that held the
        // removed dash.
        write(shape, left, if (defaultId(shape) == id) left.first().id else defaultId(shape))
    }

    /** id трек-дня с сегодняшней датой, если есть. */
    fun todayDay(): String? = Repo.data.days.find { it.date == LocalDate.now().toString() }?.id

}
