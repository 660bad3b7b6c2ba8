package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * These accessors only read or write state.value, so callers can pass the MutableState around
 * without delegated properties.
 */
internal fun readUri(state: MutableState<Uri?>): Uri? = state.value
internal fun writeUri(state: MutableState<Uri?>, value: Uri?) { state.value = value }

internal fun readRecorded(state: MutableState<Long?>): Long? = state.value
internal fun writeRecorded(state: MutableState<Long?>, value: Long?) { state.value = value }

internal fun readShift(state: MutableState<String?>): String? = state.value
internal fun writeShift(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readCutMode(state: MutableState<String?>): String? = state.value
internal fun writeCutMode(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readPickedLaps(state: MutableState<Set<Int>>): Set<Int> = state.value
internal fun writePickedLaps(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }

internal fun readResMode(state: MutableState<String?>): String? = state.value
internal fun writeResMode(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readIntroOn(state: MutableState<Boolean>): Boolean = state.value
internal fun writeIntroOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readIntroItems(state: MutableState<List<HudItem>>): List<HudItem> = state.value
internal fun writeIntroItems(state: MutableState<List<HudItem>>, value: List<HudItem>) { state.value = value }

internal fun readIntroTexts(state: MutableState<Map<String, String>>): Map<String, String> = state.value
internal fun writeIntroTexts(state: MutableState<Map<String, String>>, value: Map<String, String>) { state.value = value }

internal fun readIntroOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun writeIntroOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readVertical(state: MutableState<Boolean>): Boolean = state.value
internal fun writeVertical(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readSlowOn(state: MutableState<Boolean>): Boolean = state.value
internal fun writeSlowOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readSlowStart(state: MutableState<String?>): String? = state.value
internal fun writeSlowStart(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readSlowLen(state: MutableState<String?>): String? = state.value
internal fun writeSlowLen(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readSlowSpeed(state: MutableState<Float>): Float = state.value
internal fun writeSlowSpeed(state: MutableState<Float>, value: Float) { state.value = value }

internal fun readHud(state: MutableState<List<HudItem>>): List<HudItem> = state.value
internal fun writeHud(state: MutableState<List<HudItem>>, value: List<HudItem>) { state.value = value }

internal fun readProgress(state: MutableState<Float?>): Float? = state.value
internal fun writeProgress(state: MutableState<Float?>, value: Float?) { state.value = value }

internal fun readWas(state: MutableState<Boolean>): Boolean = state.value
internal fun writeWas(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readResult(state: MutableState<String?>): String? = state.value
internal fun writeResult(state: MutableState<String?>, value: String?) { state.value = value }

internal fun readMade(state: MutableState<Uri?>): Uri? = state.value
internal fun writeMade(state: MutableState<Uri?>, value: Uri?) { state.value = value }

/**
 * The effect registers nothing on entry; its only job is to run onDisposeVideoCard when the card
 * leaves composition.
 */
private fun onVideoCardEffect(ctx: Context, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { onDisposeVideoCard(ctx) }

/**
 * A null Uri does nothing, and no state is changed.
 */
private fun onVideoPicked(ctx: Context, trackSession: TrackSession, uriState: MutableState<Uri?>, recordedState: MutableState<Long?>, resultState: MutableState<String?>, u: Uri?) {
    if (u != null) {
        // This throws SecurityException when the Uri carries no persistable grant; the failure is
        // ignored, and the import goes on with whatever access the pick gave.
        runCatching {
            ctx.contentResolver.takePersistableUriPermission(
                u,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        writeUri(uriState, u)
        val picked = VideoOverlay.recordedAt(ctx, u)
        writeRecorded(recordedState, picked)
        // Clears the previous result text before the new video is processed.
        writeResult(resultState, "")
        // A failed query or empty cursor gives null, which falls back to vid_imported.
        // "lap.final.mp4" becomes "lap.final", and a name with no dot is kept whole, then cut to
        // 30 characters.
        val name = runCatching {
            ctx.contentResolver.query(
                u,
                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()?.substringBeforeLast('.')?.take(30)
        // If the session is no longer in Repo, the Uri is still kept in state but is not added to
        // videoMore.
        Repo.data.sessions.firstOrNull { it.id == trackSession.id }?.let { live ->
            MoreVideos.add(
                live.videoMore,
                name ?: ctx.getString(R.string.vid_imported),
                u.toString(),
                readRecorded(recordedState) ?: 0,
            ).let { n ->
                Repo.saveSession(live.copy(videoMore = n))
                // Make the newly added extra video the session's main source
                val idx = MoreVideos.parse(n).indexOfFirst {
                    it.uri == u.toString()
                }
                // idx stays -1 when the Uri is not found in the parsed list, and the main source
                // is then left as it was. The third extra video gives "m2".
                if (idx >= 0) {
                    VideoMain.setSrc(trackSession.id, "m$idx")
                }
            }
        }
        RunLog.i(
            "video",
            "Vidéo importée dans la session " + trackSession.number + (
                if (readRecorded(recordedState) == null) " (sans date : à caler)"
                else ""
                ),
        )
        // The id and Uri string are copied into locals before the launch, and launch returns
        // before the background work ends.
        val vsid = trackSession.id
        val vuri = u.toString()
        PitBoxApp.scope.launch(Dispatchers.IO) {
            pickCalage(ctx, u, vsid, vuri, recordedState)
        }
    }
}
