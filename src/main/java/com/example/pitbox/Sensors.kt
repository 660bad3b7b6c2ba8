package com.example.pitbox

import android.content.Context
import android.os.Build
import java.time.Instant

/**
 * metadata senzorů v hlavičkách CSV a OBD souborů
 */
object Sensors {
    const val GPS = "Sensor GPS"
    const val G = "Sensor G"
    const val OBD_KEY = "reader"

    data class Quality(val hz: Float, val sats: Float?, val accM: Float?)

    /** hlavička se senzory (GPS, G) — klíče jsou pevné, aby je fromText uměl zpětně přečíst */
    fun header(gps: String, g: String): String = buildString {
        if (gps.isNotBlank()) append("$GPS,${clean(gps)}\n")
        if (g.isNotBlank()) append("$G,${clean(g)}\n")
    }

    /**
     * Commas and line breaks become spaces, so the value stays one field on one header line.
     * fromText takes everything after the first comma.
     */
    private fun clean(v: String) = v.replace(',', ' ').replace('\n', ' ').replace('\r', ' ').trim()

    /** metadata do OBD souboru — řádek s časem 0 a jménem čtečky */
    fun obdLine(name: String): String = "0;$OBD_KEY;${name.replace(';', ' ').replace('\n', ' ').trim()}\n"

    /** z hlavičky (prvních 12 řádků) vytáhne senzory: jen po řádek "Record,"/"Time," a jen klíče GPS, G a "Device" */
    fun fromText(text: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (raw in text.lineSequence().take(12)) {
            // A byte-order mark would stick to the first key and stop it matching.
            val l = raw.trim().removePrefix("\uFEFF")
            if (l.startsWith("Record,") || l.startsWith("Time,")) break
            val k = l.substringBefore(',')
            // A repeated key keeps its last value.
            if (k == GPS || k == G || k == "Device") out[k] = l.substringAfter(',', "").trim()
        }
        return out
    }

    /** vrátí jméno čtečky z OBD souboru (metadata v prvních 4 řádcích), jinak null */
    fun obdReader(text: String): String? =
        text.lineSequence().take(4).firstOrNull { it.startsWith("0;$OBD_KEY;") }
            ?.substringAfter("0;$OBD_KEY;")?.trim()?.takeIf { it.isNotBlank() }

    /** kvalita z tabulky: vzorkovací frekvence + průměrný počet satelitů + průměrná přesnost (metry) */
    fun quality(text: String): Quality? {
        val lines = text.lineSequence().iterator()
        var cols: List<String>? = null
        while (lines.hasNext()) {
            val l = lines.next().trim()
            if (l.startsWith("Record,") || l.startsWith("Time,")) {
                // Units in parentheses are cut off, so "Time (s)" matches "Time".
                cols = l.split(',').map { it.substringBefore('(').trim() }; break
            }
        }
        val c = cols ?: return null
        val iT = c.indexOf("Time"); val iS = c.indexOf("Satellites"); val iA = c.indexOf("Accuracy")
        if (iT < 0) return null
        var n = 0; var t0: Long? = null; var t1 = 0L
        var sS = 0.0; var nS = 0; var sA = 0.0; var nA = 0
        while (lines.hasNext()) {
            val p = lines.next().split(',')
            // Rows shorter than the header are skipped before indexing into them.
            if (p.size < c.size) continue
            // Time is either an ISO-8601 instant or a number of seconds. Rows with neither are
            // skipped.
            val t = runCatching { Instant.parse(p[iT].trim()).toEpochMilli() }.getOrNull()
                ?: p[iT].trim().toDoubleOrNull()?.let { (it * 1000).toLong() }
                ?: continue
            if (t0 == null) t0 = t
            t1 = t; n++
            if (iS >= 0) p[iS].trim().toDoubleOrNull()?.let { sS += it; nS++ }
            if (iA >= 0) p[iA].trim().toDoubleOrNull()?.let { sA += it; nA++ }
        }
        val dur = (t1 - (t0 ?: t1)) / 1000f
        // Fewer than two timed rows, or no time span, gives no rate.
        if (n < 2 || dur <= 0f) return null
        // The rate counts intervals, not rows: 11 rows over 1 s give 10 Hz.
        return Quality((n - 1) / dur, if (nS > 0) (sS / nS).toFloat() else null, if (nA > 0) (sA / nA).toFloat() else null)
    }

    /** výrobce + model telefonu (Build) */
    fun phoneModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** jméno uloženého HR zařízení této session, jinak prázdný řetězec */
    fun hrDevice(ctx: Context, sessionId: String) =
        Prefs.sp.getString("hrdev_$sessionId", "") ?: ""

    /** zapamatuje HR zařízení k session; prázdné jméno se ignoruje */
    fun keepHrDevice(sessionId: String, name: String) {
        if (name.isNotBlank()) Prefs.sp.edit().putString("hrdev_$sessionId", name.trim()).apply()
    }
}
