package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay

/** Quel capteur sert à chaque élément du Dashboard, et la connexion automatique. */
object DashSources {

    class Sensor(
        val key: String, val name: Int,
        val configured: () -> Boolean,
        val connected: () -> Boolean,
        val connecting: () -> Boolean,
        val connect: (Context) -> Unit,
    )

    /** Les deux capteurs du Dashboard. */
    val SENSORS = listOf(
        Sensor("racebox", R.string.dsrc_racebox,
            configured = { Prefs.rbLinkOn && Prefs.rbAddress.isNotBlank() },
            connected = { RaceBoxBle.state.value == "connected" },
            connecting = { RaceBoxBle.state.value == "connecting" },
            connect = { c -> RaceBoxBle.connect(c, Prefs.rbAddress) }),
        Sensor("obd", R.string.dsrc_obd,
            configured = { Prefs.obdAddress.isNotBlank() },
            connected = { Obd.state.value == "connected" },
            connecting = { Obd.state.value == "connecting" },
            connect = { c -> Obd.connect(c, Prefs.obdAddress) }),
    )

    /** Noms (ressources) des capteurs qui n'ont pas pu être connectés automatiquement. */
    val failed: MutableState<List<Int>> = mutableStateOf(emptyList())

    /** Le capteur qui alimente un élément (null s'il ne vient d'aucun capteur). */
    fun of(id: String): String? = when (id) {
        "speedring", "k_chronos", "gcross", "gmeter", "k_ecart", "k_tours", "k_rebours", "timing",
        "p_gvert", "p_trace", "g2", "lap", "map", "gnum", "delta", "gvert", "speed", "c_speed",
        "countdown", "k_secteurs", "sectors" -> "racebox"
        "tachobar", "oil", "rpm", "c_adm", "c_eau", "c_gaz", "c_rpm", "shift", "tacho", "b_barres",
        "c_huile", "coolant", "throttle", "shiftf1" -> "obd"
        else -> null
    }

    /** Les capteurs dont le Dashboard a besoin, selon les éléments affichés. */
    fun needed(items: List<HudItem>): Set<String> =
        items.filter { it.on }.mapNotNull { of(it.id) }.toSet()

    /** Quels capteurs connecter : ceux dont le Dashboard affiché a besoin ET qui sont cochés
     *  dans l'écran Équipement. */
    fun toConnect(items: List<HudItem>, gear: Collection<String>): List<String> =
        SENSORS.map { it.key }.filter { it in needed(items) && it in gear }

    /** Connecte ce qui manque, dans l'ordre, jusqu'à 3 essais de 15 s chacun.
     *  Ne touche pas à ce qui est déjà connecté. */
    suspend fun autoConnect(ctx: Context, items: List<HudItem>, gear: Collection<String>) {
        // Cleared at each run so failures from an earlier run do not linger.
        failed.value = emptyList()
        val keys = toConnect(items, gear)
        // A sensor that is needed but not checked in the equipment only gets a log line and is not
        // added to failed.
        needed(items).forEach { if (it !in keys) RunLog.i("dash", "Capteur $it pas coché dans l'équipement : pas de connexion") }
        // Walks SENSORS rather than keys, so the RaceBox is always handled before the OBD.
        for (s in SENSORS) {
            if (s.key !in keys) continue
            if (s.connected()) continue
            // Le téléphone fournit déjà tout (GPS actif, ou RaceBox non réglé et GPS autorisé) :
            // pas d'erreur pour le RaceBox.
            if (s.key == "racebox" && (PhoneGps.state.value == "on" || (!s.configured() && PhoneGps.granted(ctx)))) {
                RunLog.i("dash", "Pas de RaceBox : le téléphone donne vitesse, position et G"); continue
            }
            // A sensor with no settings counts as failed without any connection attempt.
            if (!s.configured()) { failed.value = failed.value + s.name; RunLog.i("dash", "Capteur ${s.key} pas encore réglé"); continue }
            var ok = false
            for (n in 1..3) {
                // Does not call connect while an attempt is already running, but the try still
                // waits its full 15 s.
                if (!s.connecting()) s.connect(ctx)
                val end = System.currentTimeMillis() + 15000
                // Polls every 500 ms. In the worst case a sensor takes about 45 s, and sensors are
                // handled one after another.
                while (System.currentTimeMillis() < end && !s.connected()) delay(500)
                if (s.connected()) { ok = true; RunLog.i("dash", "Capteur ${s.key} connecté automatiquement (essai $n)"); break }
            }
            // failed holds the sensor's name resource, one entry per sensor.
            if (!ok) { failed.value = failed.value + s.name; RunLog.w("dash", "Capteur ${s.key} pas connecté après 3 essais") }
        }
    }
}
