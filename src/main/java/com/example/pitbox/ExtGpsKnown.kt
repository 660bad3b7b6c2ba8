package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf

/** GPS Bluetooth externes enregistrés. Format partagé avec l'OBD (ObdKnown). */
object ExtGpsKnown {
    /**
     * Incremented on every write so Compose readers recompose.
     */
    val tick = mutableIntStateOf(0)

    /** Liste enregistrée ; si elle est vide, la source sélectionnée
     *  est renvoyée seule. */
    var list: List<ObdKnown.Reader>
        get() {
            val dec = ObdKnown.decode(Prefs.str("extgps_known").ifEmpty { "[]" })
            // Because remember() reads this getter, its first call also saves this fallback
            // source.
            return if (dec.isEmpty() && ExtGps.address.isNotEmpty())
                listOf(ObdKnown.Reader(ExtGps.address, ExtGps.deviceName)) else dec
        }
        set(v) { Prefs.putStr("extgps_known", ObdKnown.encode(v)); tick.intValue++ }

    fun remember(address: String, device: String) {
        list = ObdKnown.upsert(list, address, device, System.currentTimeMillis())
    }

    fun rename(address: String, nick: String) { list = ObdKnown.rename(list, address, nick) }

    /** Oublie un GPS de la liste (si c'était la source, le premier restant la remplace). */
    fun forget(address: String) {
        val rest = ObdKnown.forget(list, address)
        list = rest
        // The forgotten reader was the source, so the first remaining one takes over; empty
        // strings are stored when none is left.
        if (ExtGps.address == address) {
            val n = rest.firstOrNull()
            Prefs.putStr("extgps_addr", n?.address ?: "")
            Prefs.putStr("extgps_name", n?.device ?: "")
        }
        RunLog.i("gpsext", "GPS Bluetooth oublié dans PitBox")
    }
}
