/*
 * Holds a group name together with the extra hits listed under it.
 */
package ch.quavivia.settingsearch

data class ExtraGroup(val name: String, val hits: List<ExtraHit>)
