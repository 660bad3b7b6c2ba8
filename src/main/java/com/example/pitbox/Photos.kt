/*
 * Stores picked or captured images as downscaled JPEG files under filesDir/photos and hands back
 * only their file names, which the UI appends to a day through Repo. sync collects every name
 * referenced by days, cars and expenses, then uploads each referenced local file whose upload mark
 * is stale, or that the target lacks while the budget allows. With pull set, it then downloads the
 * referenced names missing locally. PhotosCard shows a day's photos, runs Photos.add on the IO
 * dispatcher for camera and gallery results before saving the day, and opens a dialog that can
 * remove a photo.
 */
package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ch.quavivia.nassync.net.NasClient
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Photos des jours d'activité : stockées localement, partagées au NAS.
 *  Une photo synchronise si son nom figure dans un jour, une dépense ou dans
 *  la photo d'une voiture. Photo absente de local mais référencée → téléchargement ;
 *  présente en local mais absente du NAS → envoi. */
object Photos {

    /**
     * mkdirs runs on every call, and file() goes through dir(), so the folder exists before any
     * read or write.
     */
    fun dir(ctx: Context) = File(ctx.filesDir, "photos").apply { mkdirs() }
    fun file(ctx: Context, name: String) = File(dir(ctx), name)

    /** Ajoute une photo (URI du sélecteur) : redimensionnée, stockée.
     *  Retourne le nom de fichier, ou null si l'image est illisible. */
    fun add(ctx: Context, uri: Uri): String? = try {
        // The whole stream is read into memory; a null stream or undecodable bytes throw inside
        // the try, so the caller just gets null.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("vide")
        val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("pas une image")
        val max = 2000
        // Shrinks the longer side to 2000 px: 4000x3000 gives scale 0.5 and 2000x1500. Images
        // already within 2000 px have scale ≥ 1 and keep their size.
        val scale = max.toDouble() / maxOf(original.width, original.height)
        val bmp = if (scale < 1)
            Bitmap.createScaledBitmap(original, (original.width * scale).toInt(),
                (original.height * scale).toInt(), true)
        else original
        // The current time in milliseconds plus six characters of newId() lets names created in
        // the same millisecond differ.
        val name = "photo-${System.currentTimeMillis()}-${newId().take(6)}.jpg"
        // Every photo is re-encoded as JPEG at quality 85, whatever the source format.
        FileOutputStream(file(ctx, name)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        RunLog.i("photos", "Photo ajoutée : $name")
        name
    } catch (e: Exception) {
        RunLog.w("photos", "Photo impossible à ajouter : ${e.javaClass.simpleName}")
        null
    }

    /** Miniature (mémoïsable côté UI par le nom de fichier). */
    fun thumb(ctx: Context, name: String, px: Int = 360): ImageBitmap? {
        val f = file(ctx, name); if (!f.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds this pass only fills outWidth and outHeight, without allocating
        // pixels.
        BitmapFactory.decodeFile(f.path, bounds)
        var sample = 1
        // Doubles the sample size while the halved result still reaches px. For a 4000 px side and
        // px 360: 2000, 1000 and 500 pass, 250 fails, so sample is 8 and the decode is about 500
        // px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) sample *= 2
        return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?.asImageBitmap()
    }

    /** Échange local ↔ [dest] des photos référencées (jour / voiture / dépense) :
     *  envoi si la marque d'upload est périmée, renvoi (dans le budget) si absente
     *  de la cible, puis téléchargement des référencées absentes localement. */
    suspend fun sync(
        nas: NasClient,
        ctx: Context,
        remote: List<String>,
        markPrefix: String = "",
        pull: Boolean = true,
        budget: Presence.Budget = Presence.Budget(),
        dest: String = "nas",
    ) {
        // Blank car photos are filtered out; day and expense lists are taken as they are. The Set
        // removes names shared by several records.
        val wanted = (Repo.data.days.flatMap { it.photos } +
                Repo.data.cars.map { it.photo }.filter { it.isNotBlank() } +
                Repo.data.expenses.flatMap { it.photos }).toSet()
        val localNames = dir(ctx).listFiles()?.filter { it.isFile }
            ?.map { it.name }?.toSet() ?: emptySet()
        // With nothing referenced and nothing stored, the method returns before any NAS call,
        // including ensureDirs.
        if (wanted.isEmpty() && localNames.isEmpty()) return
        nas.ensureDirs(remote)
        // Envoi local → NAS : marque périmée, ou photo absente de la cible (dans le budget).
        val items = localNames.filter { it in wanted }.map { name ->
            val f = file(ctx, name)
            // Pairs a size:lastModified stamp of the file with the mark saved at its last upload,
            // so a change in size or modification time makes the two differ.
            Presence.Item(name, f.length(), "${f.length()}:${f.lastModified()}",
                Prefs.uploadedMark(markPrefix + "photos/" + name))
        }
        // If listing fails, targetNow is null and only the stale-mark branch can upload; missing
        // remote files are then not detected.
        val targetNow = try { nas.list(remote).toSet() } catch (e: Exception) { null }
        var n = 0; var relaunched = 0
        // The first matching branch wins, so a stale-mark upload is not also counted as
        // relaunched. budget.take is only evaluated for names missing from the target, so present
        // files never consume budget.
        for (p in items) when {
            p.saved != p.mark -> {
                // Lets cancellation of the calling coroutine stop the loop between uploads.
                coroutineContext.ensureActive()
                nas.put(remote + p.name, file(ctx, p.name))
                Prefs.markUploaded(markPrefix + "photos/" + p.name, p.mark); n++
            }
            targetNow != null && p.name !in targetNow && budget.take(p.size) -> {
                coroutineContext.ensureActive()
                nas.put(remote + p.name, file(ctx, p.name))
                Prefs.markUploaded(markPrefix + "photos/" + p.name, p.mark); relaunched++
            }
        }
        if (relaunched > 0) RunLog.i("photos", "$relaunched photos renvoyées car absentes de ${Presence.destName(dest)}")
        // Téléchargement des photos référencées absentes localement.
        if (pull) for (name in wanted - localNames) {
            coroutineContext.ensureActive()
            val bytes = nas.getBytes(remote + name) ?: continue
            file(ctx, name).writeBytes(bytes)
            RunLog.d("photos", "Photo récupérée : $name")
        }
    }
}

// On stocke un NOM de fichier dans TrackDay.photos.

// ── Affichage des photos d'un brief + capture + import + aperçu plein écran ──
@Composable
fun PhotosCard(dayId: String, photos: List<String>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var openName by remember { mutableStateOf<String?>(null) }
    // TakePicture only reports success, so the URI given to the camera is kept here and read back
    // in the result callback.
    var shot by remember { mutableStateOf<Uri?>(null) }

    // place la photo prise depuis l'appareil dans le dossier et l'ajoute au brief.
    fun addUri(u: Uri): Job = scope.launch {
        // Photos.add runs off the main thread. A null name saves nothing, and the day is re-read
        // from Repo at save time, so the photo is appended to the current list.
        val n = withContext(Dispatchers.IO) { Photos.add(ctx, u) } ?: return@launch
        Repo.day(dayId)?.let { Repo.saveDay(it.copy(photos = it.photos + n)) }
    }

    // import depuis la galerie (jusqu'à 50 photos)
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(50)
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            // Failed images are dropped by mapNotNull; the day is saved once with all successful
            // names.
            val names = withContext(Dispatchers.IO) { uris.mapNotNull { Photos.add(ctx, it) } }
            if (names.isNotEmpty()) {
                Repo.day(dayId)?.let { Repo.saveDay(it.copy(photos = it.photos + names)) }
            }
        }
    }
    // capture appareil → fichier dans le cache via FileProvider
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = shot
        // Ignores a cancelled capture and a missing URI.
        if (ok && uri != null) addUri(uri)
    }

    PCard {
        CardTitle(stringResource(R.string.ph_title))
        if (photos.isEmpty()) {
            HintText(stringResource(R.string.ph_empty))
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(photos) { name ->
                    var img by remember(name) { mutableStateOf<ImageBitmap?>(null) }
                    LaunchedEffect(name) {
                        // Decodes the full stored file on IO, once per name. Until it finishes, or
                        // if decoding fails, img stays null and nothing is drawn for that item.
                        img = withContext(Dispatchers.IO) {
                            runCatching { BitmapFactory.decodeFile(Photos.file(ctx, name).absolutePath)?.asImageBitmap() }.getOrNull()
                        }
                    }
                    img?.let { bmp ->
                        Image(
                            bitmap = bmp, contentDescription = null,
                            modifier = Modifier.size(90.dp).clip(RoundedCornerShape(10.dp))
                                .clickable { openName = name },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
        // capture + importation : deux boutons sur UNE ligne, alignés par le haut
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PSecondaryButton(stringResource(R.string.ph_camera), {
                // Every capture reuses the same cache file; Photos.add then copies the result into
                // the photos directory under a new name.
                val dir = java.io.File(ctx.cacheDir, "camera").apply { mkdirs() }
                val f = java.io.File(dir, "shot.jpg")
                // The authority packageName + ".fileprovider" must match the app's FileProvider so
                // the camera app can write to this URI.
                val uri = androidx.core.content.FileProvider
                    .getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
                shot = uri
                // launch throws when no activity can handle the capture intent; this is logged
                // instead of crashing.
                try {
                    camera.launch(uri)
                } catch (e: Exception) {
                    RunLog.w("photos", "Pas d'appareil photo : ${e.javaClass.simpleName}")
                }
            }, Modifier.weight(1f))
            PSecondaryButton(stringResource(R.string.ph_gallery), {
                // ImageOnly limits the multi-picker (at most 50 items) to images.
                pick.launch(PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly))
            }, Modifier.weight(1f))
        }
    }

    // aperçu plein écran
    openName?.let { name ->
        var big by remember(name) { mutableStateOf<ImageBitmap?>(null) }
        LaunchedEffect(name) {
            // Same full-size decode as the thumbnails; "…" is shown until it completes.
            big = withContext(Dispatchers.IO) {
                runCatching { BitmapFactory.decodeFile(Photos.file(ctx, name).absolutePath)?.asImageBitmap() }.getOrNull()
            }
        }
        // The delete button first removes the name from the day, then deletes the local file and
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { openName = null },
            confirmButton = { TextButton(onClick = { openName = null }) { PhotosConfirmLabel() } },
            dismissButton = {
                TextButton(onClick = {
                    Repo.day(dayId)?.let { Repo.saveDay(it.copy(photos = it.photos - name)) }
                    Photos.file(ctx, name).delete()
                    openName = null
                    RunLog.i("photos", "Photo retirée : $name")
                }) { PhotosDeleteLabel() }
            },
            text = {
                big?.let { Image(it, null, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit) }
                    ?: HintText("…")
            },
        )
    }
}

@Composable
private fun PhotosConfirmLabel() = Text(stringResource(R.string.close))

@Composable
private fun PhotosDeleteLabel() = Text(stringResource(R.string.delete))
