/*
 * Groups a car's track days into photos and per-session video media and shows them in a
 * full-screen gallery. Gallery.build filters and sorts days, asks mediaOf for each session's
 * media, and drops sessions and days with nothing to show. GalleryDialog and CarMediaCard run it
 * inside remember blocks keyed on Repo.data, the export tick and the NAS state, so the lists
 * rebuild when any of them changes. Photo and video tiles load their images on the IO dispatcher,
 * and video tiles cycle through their preview frames. CarMediaCard also sets, replaces or clears
 * the car's reference photo.
 */
package com.example.pitbox

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/// Zostaví dáta pre galériu: zjazdy, ich jazdy a médiá k nim.
object Gallery {
    /// Médium jednej jazdy. Jedna položka v zozname galérie.
    data class Media(
        val thumbKey: String,
        val kind: String,
        val uri: String,
        val name: String = "",
        /// Video je len na NASe, v telefóne chýba.
        val nasOnly: Boolean = false
    )

    /// Jedna jazda so všetkým, čo k nej patrí. Slúži ako položka v zozname galérie.
    data class SessionGroup(val session: TrackSession, val media: List<Media>)

    /// Zjazd s fotkami a jazdami, ktoré majú médiá.
    data class DayGroup(val day: TrackDay, val photos: List<String>, val sessions: List<SessionGroup>) {
        /**
         * Total tiles of a day: day photos plus the media of all kept sessions. For example, 2
         * photos and sessions with 3 and 1 media give 6.
         */
        val count: Int get() = photos.size + sessions.sumOf { it.media.size }
    }

    /// Médiá jednej jazdy: videá v telefóne alebo len na NASe, ďalšie videá a exporty.
    fun mediaOf(s: TrackSession, nasOnly: List<String>, exports: List<VideoExports.Item>): List<Media> {
        val out = ArrayList<Media>()
        // Kinds are checked in this fixed order, which is also the order of the tiles. A local
        // copy wins over a NAS-only entry, and a kind with neither is left out.
        for (k in listOf("light", "full", "phone", "hud")) {
            val u = VideoNas.localOf(s, k)
            when {
                u.isNotEmpty() -> out.add(Media(VideoThumbs.key(s.id, k), k, u))
                // NAS-only media get an empty uri, which later disables the tile click and swaps
                // Share for the fetch button.
                k in nasOnly -> out.add(Media(VideoThumbs.key(s.id, k), k, "", nasOnly = true))
            }
        }
        // Extra videos parsed from the session's videoMore come after the fixed kinds and keep
        // their own name as the label.
        for (v in MoreVideos.parse(s.videoMore))
            out.add(Media(VideoThumbs.keyOfUri(s.id, v.uri), "more", v.uri, v.name))
        // Export, ktorý je HUD videom jazdy, sa vynechá.
        for (e in exports.filter { it.uri != s.videoHud })
            out.add(Media(VideoThumbs.keyOfUri(s.id, e.uri), "export", e.uri, e.label))
        return out
    }

    /// Zjazdy so svojimi jazdami, najnovšie prvé; zjazdy a jazdy bez médií sa vynechajú.
    fun build(
        days: List<TrackDay>,
        carId: String?,
        sessionsOf: (String) -> List<TrackSession>,
        nasOnlyOf: (String) -> List<String>,
        exportsOf: (String) -> List<VideoExports.Item>
    ): List<DayGroup> {
        val out = ArrayList<DayGroup>()
        // A null carId keeps the days of every car; days are visited newest date first.
        for (d in days.filter { carId == null || it.carId == carId }.sortedByDescending { it.date }) {
            // Sessions are ordered by number ascending, and mapNotNull drops every session whose
            // media list is empty.
            val sess = sessionsOf(d.id).sortedBy { it.number }.mapNotNull { s ->
                val med = mediaOf(s, nasOnlyOf(s.id), exportsOf(s.id))
                if (med.isEmpty()) null else SessionGroup(s, med)
            }
            val g = DayGroup(d, d.photos, sess)
            // A day with photos stays even if none of its sessions have media; a day with neither
            // is dropped.
            if (g.count > 0) out.add(g)
        }
        return out
    }

    /// Počet fotiek a médií v galérii pre dané auto.
    fun countFor(carId: String): Int =
        build(
            Repo.data.days, carId,
            { Repo.sessionsOf(it) },
            { VideoNas.nasOnlyOf(it) },
            { VideoExports.list(it) }
        ).sumOf { it.count }
}

/**
 * Full-screen gallery for one car, or for all cars when carId is null; tapping a photo opens it in
 * GalleryPhoto on top.
 */
@Composable
fun GalleryDialog(carId: String?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Reading the tick here subscribes this composable to export changes, and the value then
    // serves as a remember key so the groups rebuild after an export.
    val tick = VideoExports.tick.intValue
    // build runs only when one of these keys changes, not on every recomposition.
    val groups = remember(Repo.data, carId, tick, VideoNas.state.value) {
        Gallery.build(Repo.data.days, carId, { Repo.sessionsOf(it) }, { VideoNas.nasOnlyOf(it) }, { VideoExports.list(it) })
    }
    // Name of the photo open in the viewer; null means no viewer is shown.
    var photo by remember { mutableStateOf<String?>(null) }
    val car = carId?.let { Repo.car(it) }
    // The dialog spans the whole screen and does not fit itself to the system windows, so the
    // column below pads for the status and navigation bars itself.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            ) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        car?.let { stringResource(R.string.gal_title_car, it.name.ifBlank { stringResource(R.string.car_unnamed) }) }
                            ?: stringResource(R.string.gal_title),
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = onClose) { Text(stringResource(R.string.close)) }
                }
                // With no groups only this hint appears; the LazyColumn below is still composed
                // but has no items.
                if (groups.isEmpty()) HintText(stringResource(R.string.gal_empty), Modifier.padding(16.dp))
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Keying by day id ties each card's remembered state to its day when the list
                    // changes; the car name is requested only when the gallery spans all cars.
                    items(groups, key = { it.day.id }) { g ->
                        GalleryDay(g, carId == null) { photo = it }
                    }
                }
            }
        }
    }
    // The viewer is composed after the gallery dialog so it opens above it; closing it sets photo
    // back to null.
    photo?.let { n -> GalleryPhoto(n, onClose = { photo = null }) }
}

/**
 * One card per day: track name, a subtitle, a row of photos, then one row of media per session in
 * the order build produced.
 */
@Composable
private fun GalleryDay(g: Gallery.DayGroup, showCar: Boolean, onPhoto: (String) -> Unit) {
    PCard {
        CardTitle(g.day.track.ifBlank { stringResource(R.string.day_no_track) })
        HintText(
            listOfNotNull(prettyDate(g.day.date), Repo.car(g.day.carId)?.name?.takeIf { showCar && it.isNotBlank() })
                .joinToString(" · ")
        )
        if (g.photos.isNotEmpty()) {
            Text(stringResource(R.string.gal_photos, g.photos.size), fontWeight = FontWeight.SemiBold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(g.photos) { p ->
                    PhotoThumb(p, Modifier.width(120.dp).aspectRatio(16f / 10f)) { onPhoto(p) }
                }
            }
        }
        for (sg in g.sessions) {
            Text(stringResource(R.string.gal_session, sg.session.number), fontWeight = FontWeight.SemiBold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(sg.media, key = { it.thumbKey }) { m -> VideoTile(sg.session, m) }
            }
        }
    }
}

@Composable
fun PhotoThumb(name: String, modifier: Modifier, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // remember(name) resets the bitmap when the name changes, so a previous photo is not shown
    // while the new one loads.
    var img by remember(name) { mutableStateOf<ImageBitmap?>(null) }
    // Decoding runs on the IO dispatcher. The effect restarts for a new name, and its result
    // replaces the placeholder box drawn below.
    LaunchedEffect(name) { img = withContext(Dispatchers.IO) { Photos.thumb(ctx, name) } }
    val b = img
    if (b != null) {
        Image(b, null, modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
            contentScale = ContentScale.Crop)
    } else {
        Box(modifier.clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant))
    }
}

@Composable
private fun VideoTile(s: TrackSession, m: Gallery.Media) {
    val ctx = LocalContext.current
    // Frames reset to empty for each thumbKey; the next effect reloads them whenever the key or
    // uri changes.
    var frames by remember(m.thumbKey) { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    LaunchedEffect(m.thumbKey, m.uri) { frames = withContext(Dispatchers.IO) { loadFrames(ctx, m) } }
    val i = remember(m.thumbKey) { mutableIntStateOf(0) }
    // Cycle through the preview frames while there is more than one
    LaunchedEffect(frames) {
        // Every 700 ms the index advances modulo the frame count, e.g. with 3 frames it shows 0,
        // 1, 2, 0. With zero or one frame the loop does not run, and a new frames list restarts
        // the effect.
        while (frames.size > 1) { delay(700); i.intValue = (i.intValue + 1) % frames.size }
    }
    // The four fixed kinds get their own labels. More and export media fall to the else branch and
    // show their name, or a generic label if it is blank.
    val kind = when (m.kind) {
        "hud" -> stringResource(R.string.vs_k_hud)
        "full" -> stringResource(R.string.vs_k_full)
        "light" -> stringResource(R.string.vs_k_light)
        "phone" -> stringResource(R.string.vs_k_phone)
        else -> m.name.ifBlank { stringResource(R.string.gal_other) }
    }
    Column(Modifier.width(176.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Tapping plays only when there is a uri; NAS-only tiles have none and offer a fetch
        // button instead.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp))
                .background(Color.Black).clickable(enabled = m.uri.isNotEmpty()) { GalleryActions.play(ctx, m.uri) },
            contentAlignment = Alignment.Center
        ) {
            // getOrNull leaves the tile black with only the icon while no frames are loaded, or
            // while the index is past the end of a new, shorter list.
            frames.getOrNull(i.intValue)?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            // The cloud marks NAS-only media; the play sign marks everything else.
            Text(if (m.nasOnly) "☁" else "▶", color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        Text(kind, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (m.nasOnly) {
            TextButton(onClick = { VideoNas.fetchBack(ctx, s.id, m.kind) }) { Text(stringResource(R.string.vs_fetch)) }
        } else {
            TextButton(onClick = { GalleryActions.share(ctx, m.uri) }) { Text(stringResource(R.string.share)) }
        }
    }
}

@Composable
private fun GalleryPhoto(name: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    var big by remember(name) { mutableStateOf<ImageBitmap?>(null) }
    // The viewer loads its own copy of the photo on the IO dispatcher and shows an ellipsis hint
    // until it arrives.
    LaunchedEffect(name) { big = withContext(Dispatchers.IO) { Photos.thumb(ctx, name, 1600) } }
    AlertDialog(
        onDismissRequest = onClose, confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.close)) } },
        text = { big?.let { Image(it, null, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit) } ?: HintText("…") }
    )
}

/**
 * Car card with its reference photo and a button that opens the car's gallery; it draws nothing if
 * the car is not found.
 */
@Composable
fun CarMediaCard(carId: String) {
    val ctx = LocalContext.current
    val car = Repo.car(carId) ?: return
    var gallery by remember { mutableStateOf(false) }
    var choose by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reads the car again when called instead of using the captured car. It may run later from the
    // picker coroutine, and a stale copy would overwrite newer changes.
    fun setPhoto(n: String) {
        val c = Repo.car(carId)
        if (c != null) Repo.saveCar(c.copy(photo = n))
        RunLog.i("garage", "Image de référence de la voiture : $n")
    }

    // The picker yields null when cancelled. Otherwise Photos.add runs on IO, and if it returns a
    // name, that photo becomes the reference.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { u ->
        if (u != null) scope.launch { withContext(Dispatchers.IO) { Photos.add(ctx, u) }?.let { setPhoto(it) } }
    }
    // Keyed like the groups in GalleryDialog, so the count on the button follows the same data
    // changes.
    val count = remember(Repo.data, carId, VideoExports.tick.intValue, VideoNas.state.value) { Gallery.countFor(carId) }
    // Photos of all the car's days, newest day first, offered as reference candidates.
    val trackPhotos = remember(Repo.data, carId) { Repo.daysOf(carId).sortedByDescending { it.date }.flatMap { it.photos } }
    PCard {
        if (car.photo.isNotBlank()) {
            PhotoThumb(car.photo, Modifier.fillMaxWidth().aspectRatio(16f / 9f)) { choose = true }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PSecondaryButton(
                stringResource(if (car.photo.isBlank()) R.string.gal_ref_set else R.string.gal_ref_change),
                { choose = true }, Modifier.weight(1f))
            PSecondaryButton(stringResource(R.string.gal_open_car, count), { gallery = true }, Modifier.weight(1f), count > 0)
        }
    }
    if (gallery) GalleryDialog(carId) { gallery = false }
    if (choose) {
        AlertDialog(
            onDismissRequest = { choose = false },
            confirmButton = { TextButton(onClick = { choose = false }) { Text(stringResource(R.string.close)) } },
            title = { Text(stringResource(R.string.gal_ref_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (trackPhotos.isEmpty()) {
                        HintText(stringResource(R.string.gal_ref_none))
                    } else {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(trackPhotos) { p ->
                                PhotoThumb(p, Modifier.width(120.dp).aspectRatio(16f / 10f)) {
                                    // Picking a track photo saves it and closes the chooser in one
                                    // tap.
                                    setPhoto(p); choose = false
                                }
                            }
                        }
                    }
                    PSecondaryButton(
                        stringResource(R.string.ph_gallery),
                        { choose = false; pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        Modifier.fillMaxWidth())
                    // Clearing is offered only when a photo is set. Saving a blank photo also
                    // hides the thumbnail at the top of the card.
                    if (car.photo.isNotBlank()) {
                        TextButton(onClick = {
                            val c = Repo.car(carId)
                            if (c != null) Repo.saveCar(c.copy(photo = ""))
                            choose = false
                        }) { Text(stringResource(R.string.gal_ref_clear)) }
                    }
                }
            }
        )
    }
}

/** The preview frames of a video, extracted once and then read back (see [VideoThumbs]). */
private fun loadFrames(ctx: Context, m: Gallery.Media): List<ImageBitmap> {
    // Frames are made before loading, so load reads what make has just written for this key.
    VideoThumbs.make(ctx, m.thumbKey, m.uri)
    return VideoThumbs.load(ctx, m.thumbKey)
}
