/*
 * Fetches map tiles for two styles from a disk cache or the network, decodes them and publishes
 * them into an observable in-memory map keyed by key(). load is the entry point: it skips keys
 * already loaded or in flight, runs read on the IO dispatcher, then inserts on Main and evicts the
 * oldest keys beyond keep. corridor picks the tile coordinates to request along a path.
 */
package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

object Tiles {
    private val http = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build()
    private const val MAX_Z = 19
    private const val KEEP_MS = 7L * 24 * 3600 * 1000  // 7 j avant re-téléchargement
    @Volatile private var failures = 0                 // échecs réseau consécutifs ; à 20 on ne tente plus

    // store en mémoire : clé = "style/z/x/y"
    val loaded = mutableStateMapOf<String, ImageBitmap>()
    /**
     * Keys currently loading, guarded by its own monitor so concurrent load calls for one tile
     * start only one read.
     */
    private val busy = HashSet<String>()
    /**
     * Insertion order of keys in loaded, touched only on Main; eviction pops the front, so the
     * earliest-loaded tile goes first however often it is shown.
     */
    private val order = ArrayDeque<String>()
    @Volatile var keep = 160  // nombre max de tuiles gardées en mémoire

    fun maxZ() = MAX_Z

    fun key(style: String, z: Int, x: Int, y: Int) = "$style/$z/$x/$y"

    /**
     * The satellite path puts y before x, unlike the default path.
     */
    private fun url(style: String, z: Int, x: Int, y: Int) = ServerAddress.of(when (style) {
        "sat" -> "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/$z/$y/$x"
        else -> "https://tile.openstreetmap.org/$z/$x/$y.png"
    })

    // corridor le long d'un tracé, limité à `max` tuiles
    fun corridor(xs: DoubleArray, ys: DoubleArray, z: Int, r: Int, max: Int): List<Triple<Int, Int, Int>> {
        // Multiplying by 2^z turns path coordinates into tile indices, e.g. x=0.3 at z=4 gives
        // (0.3*16).toInt()=4.
        val n = 1 shl z
        val set = LinkedHashSet<Triple<Int, Int, Int>>()
        for (i in xs.indices) {
            val cx = (xs[i] * n).toInt(); val cy = (ys[i] * n).toInt()
            for (dx in -r..r) for (dy in -r..r) {
                val x = cx + dx; val y = cy + dy
                // Neighbours past the world edge are dropped, not wrapped.
                if (x in 0 until n && y in 0 until n) set += Triple(z, x, y)
                // Checked after each add, so the list never exceeds max and keeps path order.
                if (set.size >= max) return set.toList()
            }
        }
        return set.toList()
    }

    // Charge une tuile (cache disque ou réseau) puis la publie dans `loaded`, en bornant la taille du store.
    suspend fun load(ctx: Context, style: String, z: Int, x: Int, y: Int) {
        val key = key(style, z, x, y)
        synchronized(busy) { if (loaded.containsKey(key) || !busy.add(key)) return }
        try {
            // A null result publishes nothing, and finally still frees the key.
            val img = withContext(Dispatchers.IO) { read(ctx, style, z, x, y) } ?: return
            withContext(Dispatchers.Main) {
                loaded[key] = img
                order += key
                while (order.size > keep) loaded.remove(order.removeFirst())
            }
        } finally { synchronized(busy) { busy.remove(key) } }
    }

    private fun read(ctx: Context, style: String, z: Int, x: Int, y: Int): ImageBitmap? {
        val f = File(ctx.cacheDir, "tiles/$style/$z/$x/$y.img")
        val fresh = f.exists() && (System.currentTimeMillis() - f.lastModified()) < KEEP_MS
        if (!fresh && failures < 20) {
            try {
                val req = Request.Builder().url(url(style, z, x, y))
                    .header("User-Agent", "PitBox/${"29.11.2026 07:34 +01:00".replace(' ', '_')} (Android track-day app)").build()
                http.newCall(req).execute().use { r ->
                    val body = r.body?.bytes()
                    if (r.isSuccessful && body != null) { f.parentFile?.mkdirs(); f.writeBytes(body); failures = 0 }
                    else { failures++; RunLog.d("carte", "Tuile $z/$x/$y refusée : HTTP ${r.code}") }
                }
            } catch (e: Exception) {
                failures++; RunLog.d("carte", "Tuile $z/$x/$y indisponible : ${e.javaClass.simpleName}")
            }
        }
        // After a failed download, a stale file from an earlier success is still decoded.
        if (!f.exists()) return null
        // RGB_565 uses half the memory per pixel of ARGB_8888 but drops alpha.
        val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        return BitmapFactory.decodeFile(f.path, opts)?.asImageBitmap()
    }

}
