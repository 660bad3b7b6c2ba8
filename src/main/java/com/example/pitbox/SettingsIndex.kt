package com.example.pitbox

import android.content.Context
import ch.quavivia.settingsearch.Entry
import ch.quavivia.settingsearch.Kind
import ch.quavivia.settingsearch.Level
import ch.quavivia.settingsearch.Target

/**
 * The **whole** Settings page as searchable entries: a KEYWORD-TAGGED card per
 * setting plus an entry for every sub-page from [CardSearch.SUBS] (so an
 * individual setting is also a result and jumps straight to it). Both jump
 * precisely through [Target].
 */
object SettingsIndex {

    /**
     * kw is null for a card without keywords; its entry then gets an empty keyword list.
     */
    private data class Card(val key: String, val title: Int, val kw: Int?)

    /** The Settings cards, in the order their entries are built. */
    private val CARDS = listOf(
        Card("set_lang", R.string.set_language, R.string.kw_set_lang),
        Card("set_units", R.string.set_units, R.string.kw_set_units),
        Card("set_level", R.string.lvl_title, R.string.kw_set_level),
        Card("set_devices", R.string.dev_title, R.string.kw_set_devices),
        Card("set_nas", R.string.set_nas, R.string.kw_set_nas),
        Card("set_debrief", R.string.debrief_title, R.string.kw_set_debrief),
        Card("set_play", R.string.l409_title, null), // no keywords
        Card("set_nearby", R.string.ns_title, R.string.kw_set_nearby),
        Card("set_orphans", R.string.orph_title, R.string.kw_set_orphans),
        Card("set_hud", R.string.hud_settings_title, R.string.kw_set_hud),
        Card("set_dash", R.string.dashb_title, R.string.kw_set_dash),
        Card("set_perms", R.string.perms_title, R.string.kw_set_perms),
        Card("set_faq", R.string.faq_title, R.string.kw_set_faq),
        Card("set_other", R.string.set_other, R.string.kw_set_other),
    )

    /** Splits a comma-separated keyword string into trimmed, non-empty words. */
    private fun words(kw: String): List<String> =
        kw.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Takes the string lookup as a function, so entries can be built without a Context. Output is
     * every card in CARDS order, then every sub-page, all Level.SIMPLE under the Settings page
     * title.
     */
    fun build(str: (Int) -> String): List<Entry> {
        val page = str(R.string.nav_settings)
        val out = ArrayList<Entry>()
        CARDS.forEach { c ->
            val t = str(c.title)
            // A keyword string like " a, b,,c " becomes [a, b, c].
            out += Entry(c.key, t, c.key, t, Target.Card(c.key),
                keywords = c.kw?.let { words(str(it)) } ?: emptyList(),
                level = Level.SIMPLE, kind = Kind.OTHER, pagePath = page)
        }
        // Sub-pages: jump straight to the individual setting.
        val devT = str(CARDS.first { it.key == "set_devices" }.title)
        // Sub-page entries take the devices card title; first() throws if "set_devices" is ever
        // dropped from CARDS.
        CardSearch.SUBS.forEach { s ->
            out += Entry(s.row, str(s.title), s.card, devT, Target.Card(s.card, s.row),
                keywords = words(str(s.kw)), level = Level.SIMPLE, kind = Kind.OTHER, pagePath = page)
        }
        return out
    }

    fun build(ctx: Context): List<Entry> = build { ctx.getString(it) }
}
