package ch.quavivia.settingsearch

/**
 * Une source de recherche externe fournie par l'appli hôte : le moteur lui
 * demande ce qu'elle a pour la requête, en plus de l'index des réglages.
 */
interface SearchSource {
    /** Les correspondances de cette requête dans la source. */
    fun search(query: String): List<ExtraHit>
}
