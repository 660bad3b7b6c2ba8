/*
 * Holds one online account (provider, server parts, user, folder, flags) and builds its DAV URL
 * from the provider fields. It converts to and from a flat JSON object, storing the provider by
 * its key so that fromJson can map it back.
 */
package ch.quavivia.nassync.settings

import ch.quavivia.nassync.providers.Provider
import ch.quavivia.nassync.providers.Providers
import org.json.JSONObject

/**
 * Un service en ligne : fournisseur, adresse, identifiant, dossier et réglages
 * propres au compte. Se lit et s'écrit en JSON.
 */
data class OnlineService(
    val id: String,
    val provider: Provider = Provider.KOOFR,
    val kdrive: String = "",
    val other: String = "",
    val user: String = "",
    val folder: String = "",
    val media: Boolean = false,
    val pin: String = "",
    val legacyFp: String = "",
) {
    /**
     * Only provider, kdrive and other feed the URL; user, folder and the other fields play no part
     * in it.
     */
    fun davUrl(): String = Providers.url(provider, kdrive, other)

    fun toJson(): JSONObject = JSONObject()
        .put("", id).put("provider", provider.key).put("kdrive", kdrive).put("other", other)
        .put("user", user).put("folder", folder).put("media", media)
        .put("pin", pin).put("legacyFp", legacyFp)

    companion object {
        // Missing keys are read through optString and optBoolean, so an incomplete object still
        // gives a service with empty strings and media false, never an exception.
        fun fromJson(o: JSONObject) = OnlineService(
            id = o.optString(""),
            provider = Provider.of(o.optString("provider")),
            kdrive = o.optString("kdrive"), other = o.optString("other"),
            user = o.optString("user"), folder = o.optString("folder"),
            media = o.optBoolean("media"),
            pin = o.optString("pin"), legacyFp = o.optString("legacyFp"),
        )
    }
}
