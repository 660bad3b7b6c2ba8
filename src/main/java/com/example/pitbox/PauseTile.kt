/*
 * Quick Settings tile bound to Prefs.syncPaused: refresh draws state, label and subtitle from the
 * flag, and a click flips it, syncs at once on resume with a NAS, then redraws the tile and home
 * widgets.
 */
package com.example.pitbox

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * PAUSE SAUVEGARDE — tuile du volet rapide qui met en pause
 * ou reprend la sauvegarde.
 */
class PauseTile : TileService() {

    private fun refresh() {
        // qsTile is null when the tile isn't bound; nothing is drawn then.
        val t = qsTile ?: return
        t.state = if (Prefs.syncPaused) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        t.label = AppLocale.wrap(this).getString(R.string.tile_label)
        t.subtitle = AppLocale.wrap(this).getString(
            if (Prefs.syncPaused) R.string.tile_paused else R.string.tile_on)
        t.updateTile()
    }

    override fun onStartListening() { refresh() }

    override fun onClick() {
        Prefs.syncPaused = !Prefs.syncPaused
        RunLog.i("tuile", if (Prefs.syncPaused) "Sauvegarde mise en pause (volet rapide)"
        else "Sauvegarde reprise (volet rapide)")
        if (!Prefs.syncPaused && Prefs.nasConfigured) {
            SyncScheduler.runNow(this, true)   // reprise = on (sur le NAS)
        }
        refresh()
        HomeWidgets.updateAll(this)
    }
}
