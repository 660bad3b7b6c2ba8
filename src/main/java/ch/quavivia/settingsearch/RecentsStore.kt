package ch.quavivia.settingsearch

import android.content.Context

/** Mémoire des dernières recherches, dans les SharedPreferences. */
class RecentsStore(
    context: Context,
    private val prefsName: String = "settings_search",
    private val key: String = "recent",
) {
    private val app = context.applicationContext

    /** Les dernières recherches, récentes en tête. Vide en cas de problème. */
    fun load(): List<String> =
        try {
            Recents.parse(app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, ""))
        } catch (e: Exception) {
            emptyList()
        }

    /** Enregistre la liste dans sa version à jour. Sans faire de bruit en cas d'échec. */
    fun save(list: List<String>) {
        try {
            app.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit().putString(key, Recents.format(list)).apply()
        } catch (e: Exception) {}
    }

    fun clear() = save(emptyList())
}
