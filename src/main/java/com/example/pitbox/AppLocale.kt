package com.example.pitbox

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/** Langue de l'appli : la langue du téléphone fait foi, sauf choix manuel
 *  enregistré dans les préférences (lang vide = langue système). */
object AppLocale {
    /** Les langues proposées. */
    val supported = listOf("fr", "en", "it", "es")

    /** Langue persistée par l'écran Réglages (pitbox, `lang`) ; vide = langue
     *  système telle quelle. Sinon renvoie un contexte configuré sur cette langue. */
    fun wrap(base: Context): Context {
        val tag = base.getSharedPreferences("pitbox", Context.MODE_PRIVATE)
            .getString("lang", "") ?: ""
        // An empty tag keeps the system language and also leaves the JVM default locale untouched.
        if (tag.isEmpty()) return base
        val loc = Locale.forLanguageTag(tag)
        // Also moves the JVM default, so Locale.getDefault() formatting follows the chosen
        // language.
        Locale.setDefault(loc)
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocales(LocaleList(loc))
        return base.createConfigurationContext(cfg)
    }
}
