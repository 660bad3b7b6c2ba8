package com.example.pitbox

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset

/**
 * Geometry uses w,h (screen), s (button side) and m (margin), all in px. coerceAtLeast(m) keeps
 * each range non-empty when w or h is below s + 2m, because coerceIn throws on an empty range. The
 * button then sits at m.
 */
object PlayMode {
    /** Stato del controllo Play: true = barra, false = cerchio. */
    val bar = mutableStateOf(false)
    /** Posizione libera del cerchio (full-screen) in pixel; null = angolo
     *  basso-sx. Stato effimero (si azzera col processo). */
    val pos = mutableStateOf<Offset?>(null)
    /** Posizione SEPARATA del cerchio sopra la mappa. Null = posizione di default. */
    val mapPos = mutableStateOf<Offset?>(null)

    /** Lato della barra: false = in basso (default), true = in alto.
     *  Si cambia trascinando (vedi [barTopAfterDrag]). */
    val barTop = mutableStateOf(false)

    /** Ripristina lo stato iniziale: modalità dalla preferenza [startBar],
     *  posizioni (pos e mapPos) di default, barTop giù. */
    fun reset() { bar.value = startsAsBar(startBar); pos.value = null; mapPos.value = null; barTop.value = false }

    /** Riparte dall'angolo default di entrambi i controlli. barTop NON si resetta qui. */
    fun resetPosition() { pos.value = null; mapPos.value = null }

    /** Clamp puro: tiene il bottone (lato s) dentro lo schermo con margine m. */
    fun clamp(x: Float, y: Float, w: Float, h: Float, s: Float, m: Float) =
        Offset(x.coerceIn(m, (w - s - m).coerceAtLeast(m)),
            y.coerceIn(m, (h - s - m).coerceAtLeast(m)))

    // Posizione di default: angolo basso-sinistra.
    fun home(w: Float, h: Float, s: Float, m: Float) = clamp(m, h - s - m, w, h, s, m)

    /** Preferenza persistente: il controllo Play parte come barra. */
    var startBar: Boolean
        get() = try { Prefs.sp.getBoolean("play_start_bar", false) } catch (e: Throwable) { false }
        set(v) { try { Prefs.sp.edit().putBoolean("play_start_bar", v).apply() } catch (e: Throwable) { } }

    /** Pura: da dove parte il bottone Play — barra o cerchio, per la preferenza. */
    fun startsAsBar(pref: Boolean): Boolean = pref

    // Rilascio libero: posizione clampata all'interno dello schermo,
    // senza snap al bordo.
    fun release(x: Float, y: Float, w: Float, h: Float, s: Float, m: Float) =
        clamp(x, y, w, h, s, m)

    // Aggancia il punto clampato al bordo più vicino.
    // Il rilascio libero [release] resta fedele al punto trascinato.
    fun snap(x: Float, y: Float, w: Float, h: Float, s: Float, m: Float): Offset {
        val c = clamp(x, y, w, h, s, m)
        // Example with w 1000, h 2000, s 100, m 20 and point (300,1500): dl 280, dr 580, dt 1480,
        // db 380. It snaps to the left edge at (20,1500).
        val dl = c.x - m
        val dr = (w - s - m) - c.x
        val dt = c.y - m
        val db = (h - s - m) - c.y
        // minOf returns one of the four values exactly, so a branch always matches. Ties go left,
        // right, top, then bottom.
        return when (minOf(dl, dr, dt, db)) {
            dl -> Offset(m, c.y)
            // Right and bottom are clamped again so that a too-small screen still lands at m.
            dr -> clamp(w - s - m, c.y, w, h, s, m)
            dt -> Offset(c.x, m)
            else -> clamp(c.x, h - s - m, w, h, s, m)
        }
    }

    /** Pura: decide il lato della barra dopo il drag, dato lo spostamento
     *  TOTALE accumulato (dy negativo = verso l'alto). Verso l'alto oltre [threshold]
     *  → top; verso il basso → bottom; troppo breve → si tiene quello di prima. */
    fun barTopAfterDrag(top: Boolean, totalDy: Float, threshold: Float): Boolean =
        when {
            // Reaching the threshold exactly counts as a move. With threshold 48, dy −48 gives
            // top, while −47 keeps the old side.
            totalDy <= -threshold -> true
            totalDy >= threshold -> false
            else -> top
        }

    /** Frazione 0..1 di [rel] su [len]. Senza tratto (len ≤ 0) resta in
     *  testa (0.0) — niente NaN/barra finta a pieno. */
    fun fraction(rel: Long, len: Long): Float =
        if (len > 0L) (rel.toFloat() / len).coerceIn(0f, 1f) else 0f

    /** Avanzamento 0..1 = cursore / lunghezza. Senza cursore o lunghezza (null o
     *  ≤ 0) resta in testa (0). */
    fun progress(cursor: Float?, length: Float): Float =
        if (cursor == null || length <= 0f) 0f else (cursor / length).coerceIn(0f, 1f)
}
