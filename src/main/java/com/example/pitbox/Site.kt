package com.example.pitbox

import android.os.Build

/**
 * Le site.
 *
 * Adresse réelle d'un côté, bidon de l'autre. Sur un appareil de test, les
 * adresses du site pointent vers un domaine `.invalid`, qui ne se résout
 * jamais : rien de vrai n'est envoyé.
 *
 * Un appareil de test, c'est un émulateur ou un appareil démarré sous
 * instrumentation de test.
 */
object Site {

    private const val REAL = "https://www.chrono-site.example/"
    const val FAKE = "https://pitbox.invalid/"

    /**
     * Pur, testable sur le JVM : empreintes d'émulateurs connues
     * (goldfish, ranchu, vbox, sdk, Genymotion…).
     */
    fun emulator(
        fingerprint: String,
        hardware: String,
        product: String,
        model: String,
        manufacturer: String,
    ): Boolean {
        // Lowercased once so every check below is case-insensitive; manufacturer uses equals with
        // ignoreCase instead.
        val f = fingerprint.lowercase()
        val h = hardware.lowercase()
        val p = product.lowercase()
        val m = model.lowercase()
        return f.startsWith("generic") ||
            f.contains("emulator") ||
            f.contains("/sdk_") ||
            h == "goldfish" || h == "ranchu" || h.contains("vbox") ||
            p.startsWith("sdk") || p.contains("emulator") || p.contains("simulator") ||
            m.contains("android sdk built for") || m.startsWith("sdk_gphone") ||
            m.contains("emulator") ||
            manufacturer.equals("Genymotion", ignoreCase = true)
    }

    /** L'adresse du site pour un chemin donné. */
    fun url(path: String, test: Boolean): String =
        ServerAddress.of((if (test) FAKE else REAL) + path.trimStart('/'))

    /**
     * The test registry class is only present under instrumentation; a lookup failure is caught
     * and counts as false.
     */
    private fun instrumented(): Boolean = runCatching {
        Class.forName("androidx.test.platform.app.InstrumentationRegistry")
        true
    }.getOrDefault(false)

    /**
     * Appareil de test ? Calculé une fois. Une entrée dans le journal quand
     * on l'active.
     */
    val test: Boolean by lazy {
        // Instrumentation is checked first and short-circuits; any exception while reading Build
        // counts as not an emulator.
        val yes = instrumented() || runCatching {
            emulator(
                Build.FINGERPRINT.orEmpty(),
                Build.HARDWARE.orEmpty(),
                Build.PRODUCT.orEmpty(),
                Build.MODEL.orEmpty(),
                Build.MANUFACTURER.orEmpty(),
            )
        }.getOrDefault(false)
        // Wrapped so a logging failure cannot change or break the flag's value.
        if (yes) runCatching {
            RunLog.i(
                "site",
                "Appareil de test : le site est remplacé par une fausse " +
                    "adresse, rien n'est envoyé",
            )
        }
        yes
    }

    /**
     * Reads the lazy flag, so detection and its log line happen on the first call only.
     */
    fun url(path: String): String = url(path, test)
}
