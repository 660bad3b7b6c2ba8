/*
 * Turns a maintenance invoice into readable text or a structured draft, either by on-device text
 * recognition whose line boxes go to Costs.rows, or by a Claude request carrying the invoice as a
 * base64 PDF or as page images, followed by the Costs.claudePrompt text. pdfPages rasterises PDF
 * pages into cached JPEG files whose URIs can feed either path. Failures are logged and come back
 * as empty text, an empty list or an error code instead of exceptions.
 */
package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lit une facture (PDF ou photo) pour en tirer le carnet d'entretien.
 */
object InvoiceReader {

    /**
     * OCR embarqué. On relit les boîtes brutes de chaque ligne (texte,
     * haut/bas, gauche) et on les regroupe par hauteur ([Costs.rows]).
     */
    suspend fun ocr(ctx: Context, uri: Uri): String {
        // Decoding the image reads the file, so it runs on the IO dispatcher.
        val image = withContext(Dispatchers.IO) { InputImage.fromFilePath(ctx, uri) }
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try {
            // Each listener resumes once. A recognition failure yields "", the same result as a
            // page with no text. The recognizer is closed in finally, on success, failure or
            // cancellation.
            suspendCancellableCoroutine { k ->
                recognizer.process(image)
                    .addOnSuccessListener { visionText ->
                        val boxes = visionText.textBlocks.flatMap { it.lines }.mapNotNull { line ->
                            line.boundingBox?.let { Triple(line.text, it.top to it.bottom, it.left) }
                        }
                        // Each box carries its text, its top and bottom, and its left edge; lines
                        // without a bounding box are dropped.
                        k.resume(Costs.rows(boxes))
                    }
                    .addOnFailureListener { e ->
                        RunLog.w("couts", "Lecture du texte impossible : ${e.javaClass.simpleName}")
                        k.resume("")
                    }
            }
        } finally { runCatching { recognizer.close() } }
    }

    /** Pages d'un PDF de facture → images de travail. */
    fun pdfPages(ctx: Context, uri: Uri, max: Int = 8): List<Uri> = try {
        val dir = File(ctx.cacheDir, "factures").apply { mkdirs() }
        // A null descriptor or any exception gives an empty list; at most max pages are rendered.
        ctx.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
            PdfRenderer(fd).use { renderer ->
                (0 until minOf(renderer.pageCount, max)).map { i ->
                    renderer.openPage(i).use { page ->
                        val scale = 2000f / maxOf(page.width, page.height)
                        // The longest side is scaled to 2000 px, so a 595×842 page gives a scale
                        // of about 2.375 and a bitmap of about 1413×2000.
                        val bmp = Bitmap.createBitmap(
                            (page.width * scale).toInt().coerceAtLeast(1),
                            (page.height * scale).toInt().coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888,
                        ).apply { eraseColor(android.graphics.Color.WHITE) }
                        // The white fill keeps transparent areas from turning black in the JPEG,
                        // which has no alpha.
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // The timestamp and page index keep names distinct across calls; nothing
                        // here deletes these cache files.
                        val f = File(dir, "pdf-${System.currentTimeMillis()}-$i.jpg")
                        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                        Uri.fromFile(f)
                    }
                }
            }
        } ?: emptyList()
    } catch (e: Exception) {
        RunLog.w("couts", "PDF illisible : ${e.javaClass.simpleName}")
        emptyList()
    }

    /**
     * Envoie la facture (le PDF, sinon jusqu'à six pages) à Claude.
     * Renvoie le brouillon lu et un code d'erreur ("" si tout va bien).
     */
    suspend fun claude(ctx: Context, pages: List<Uri>, pdf: Uri?): Pair<Costs.Draft?, String> {
        val files = withContext(Dispatchers.IO) {
            // When a PDF is given, the page images are ignored; files that cannot be encoded are
            // skipped.
            if (pdf != null) listOfNotNull(PlanReader.encode(ctx, pdf))
            else pages.take(6).mapNotNull { PlanReader.encode(ctx, it) }
        }
        if (files.isEmpty()) return Pair(null, "file")

        val content = JSONArray()
        // Each encoded pair is a MIME type and base64 data; a PDF becomes a document block and
        // anything else an image block.
        files.forEach { (mime, b64) ->
            content.put(JSONObject()
                .put("type", if (mime == "application/pdf") "document" else "image")
                .put("source", JSONObject()
                    .put("type", "base64").put("media_type", mime).put("data", b64)))
        }
        content.put(JSONObject().put("type", "text")
            .put("text", Costs.claudePrompt(Prefs.lang)))

        val messages = JSONArray()
            .put(JSONObject().put("role", "user").put("content", content))
        val r = ClaudeApi.ask(ctx, system = "Tu lis des factures pour le carnet d'entretien de PitBox. Réponds en JSON.", brief = "Carnet d'entretien et coûts PitBox.", messages = messages, maxTokens = 2000)
        return when (r) {
            is ClaudeApi.Result.Err -> Pair(null, r.kind)
            is ClaudeApi.Result.Ok -> {
                val d = Costs.parseClaude(r.reply.text)
                RunLog.i("couts", "Facture relue par Claude : ${d?.lines?.size ?: 0} ligne(s)")
                // The code is "empty" exactly when the reply does not parse, so a null draft
                // always comes with a non-empty code.
                Pair(d, if (Costs.parseClaude(r.reply.text) == null) "empty" else "")
            }
        }
    }
}
