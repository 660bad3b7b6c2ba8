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

/** Photos des jours d'activité : stockées localement, partagées au NAS.
 *  Une photo synchronise si son nom figure dans un jour, une dépense ou dans
 *  la photo d'une voiture. Photo absente de local mais référencée → téléchargement ;
 *  présente en local mais absente du NAS → envoi. */
object Photos {

    fun dir(ctx: Context) = File(ctx.filesDir, "photos").apply { mkdirs() }
    fun file(ctx: Context, name: String) = File(dir(ctx), name)

    /** Ajoute une photo (URI du sélecteur) : redimensionnée, stockée.
     *  Retourne le nom de fichier, ou null si l'image est illisible. */
    fun add(ctx: Context, uri: Uri): String? = try {
        // A null stream or undecodable bytes throw here and end in the catch, which returns null.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("vide")
        val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("pas une image")
        val max = 2000
        // Only shrinks: 4000×3000 gives scale 0.5 → 2000×1500; images at or under 2000 px keep
        // their size.
        val scale = max.toDouble() / maxOf(original.width, original.height)
        val bmp = if (scale < 1)
            Bitmap.createScaledBitmap(original, (original.width * scale).toInt(),
                (original.height * scale).toInt(), true)
        else original
        // The random suffix keeps names distinct when two photos are added in the same
        // millisecond.
        val name = "photo-${System.currentTimeMillis()}-${newId().take(6)}.jpg"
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
        BitmapFactory.decodeFile(f.path, bounds)
        var sample = 1
        // Power-of-two step while half the side still reaches px: 2000 px with px 360 stops at 4 →
        // 500 px, never under px.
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
        // The set removes names shared between days and expenses; only blank car photos are
        // filtered out.
        val wanted = (Repo.data.days.flatMap { it.photos } +
                Repo.data.cars.map { it.photo }.filter { it.isNotBlank() } +
                Repo.data.expenses.flatMap { it.photos }).toSet()
        val localNames = dir(ctx).listFiles()?.filter { it.isFile }
            ?.map { it.name }?.toSet() ?: emptySet()
        // With nothing local and nothing referenced, the NAS is not touched.
        if (wanted.isEmpty() && localNames.isEmpty()) return
        nas.ensureDirs(remote)
        // Envoi local → NAS : marque périmée, ou photo absente de la cible (dans le budget).
        val items = localNames.filter { it in wanted }.map { name ->
            val f = file(ctx, name)
            // The mark is size:mtime, so a replaced file no longer matches its saved mark and is
            // sent again.
            Presence.Item(name, f.length(), "${f.length()}:${f.lastModified()}",
                Prefs.uploadedMark(markPrefix + "photos/" + name))
        }
        // If listing fails, the resend branch is skipped; stale-mark uploads still run.
        val targetNow = try { nas.list(remote).toSet() } catch (e: Exception) { null }
        var n = 0; var relaunched = 0
        // A stale mark goes first; a resend needs a current mark, a missing target copy and room
        // in the budget.
        for (p in items) when {
            p.saved != p.mark -> {
                coroutineContext.ensureActive()
                nas.put(remote + p.name, file(ctx, p.name))
                // The mark is written only after put returns, so an interrupted upload is tried
                // again next time.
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
            // A photo the NAS can't return is skipped and requested again on the next sync.
            val bytes = nas.getBytes(remote + name) ?: continue
            file(ctx, name).writeBytes(bytes)
            RunLog.d("photos", "Photo récupérée : $name")
        }
    }
}
