package com.example.pitbox

import android.graphics.BitmapFactory
import android.net.Uri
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// On stocke un NOM de fichier dans TrackDay.photos.

// ── Affichage des photos d'un brief + capture + import + aperçu plein écran ──
@Composable
fun PhotosCard(dayId: String, photos: List<String>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null value opens the preview dialog.
    var openName by remember { mutableStateOf<String?>(null) }
    var shot by remember { mutableStateOf<Uri?>(null) }

    // place la photo prise depuis l'appareil dans le dossier et l'ajoute au brief.
    fun addUri(u: Uri): Job = scope.launch {
        // A failed copy returns null, and nothing is added to the brief.
        val n = withContext(Dispatchers.IO) { Photos.copyPhoto(ctx, u) } ?: return@launch
        // The day is re-read from Repo instead of using the photos parameter, so the new name is
        // appended to the stored list. If the day is missing, the copied file stays unreferenced.
        Repo.day(dayId)?.let { Repo.saveDay(it.copy(photos = it.photos + n)) }
    }

    // import depuis la galerie (jusqu'à 50 photos)
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(50)
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            // Failed copies are dropped; the rest are still added.
            val names = withContext(Dispatchers.IO) { uris.mapNotNull { Photos.copyPhoto(ctx, it) } }
            if (names.isNotEmpty()) {
                Repo.day(dayId)?.let { Repo.saveDay(it.copy(photos = it.photos + names)) }
            }
        }
    }
    // capture appareil → fichier dans le cache via FileProvider
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = shot
        // shot is read here because TakePicture only returns a boolean. The image is only used
        // when ok is true, which means the camera app wrote to that URI.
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
                    // Decoding runs off the main thread, once per name.
                    LaunchedEffect(name) {
                        img = withContext(Dispatchers.IO) {
                            // A missing or undecodable file gives null instead of throwing.
                            runCatching { BitmapFactory.decodeFile(Photos.file(ctx, name).absolutePath)?.asImageBitmap() }.getOrNull()
                        }
                    }
                    // No thumbnail is drawn until decoding succeeds.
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
                // Every capture reuses the same cache file, so addUri copies it into the photo
                // folder before the next shot overwrites it.
                val dir = java.io.File(ctx.cacheDir, "camera").apply { mkdirs() }
                val f = java.io.File(dir, "shot.jpg")
                val uri = androidx.core.content.FileProvider
                    .getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
                // Store the URI before launching so the result callback can find it.
                shot = uri
                try {
                    // launch throws when no app can handle the capture intent; that case is only
                    // logged.
                    camera.launch(uri)
                } catch (e: Exception) {
                    RunLog.w("photos", "Pas d'appareil photo : ${e.javaClass.simpleName}")
                }
            }, Modifier.weight(1f))
            PSecondaryButton(stringResource(R.string.ph_gallery), {
                pick.launch(PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly))
            }, Modifier.weight(1f))
        }
    }

    // aperçu plein écran
    openName?.let { name ->
        var big by remember(name) { mutableStateOf<ImageBitmap?>(null) }
        LaunchedEffect(name) {
            big = withContext(Dispatchers.IO) {
                runCatching { BitmapFactory.decodeFile(Photos.file(ctx, name).absolutePath)?.asImageBitmap() }.getOrNull()
            }
        }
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
