package com.example.pitbox

import android.content.Context

import java.io.File

/**
 * Localisation des fichiers de télémétrie (mesures, GPS) : le fichier fourni par FriendDays
 * s'il y en a un, le dossier local sinon. Un fichier absent est récupéré depuis le NAS avant
 * lecture.
 */
object TelemetryStore {

    /**
     * The folder is created on each call so later writes find it.
     */
    fun dir(ctx: Context): File = File(ctx.filesDir, "telemetry").also { it.mkdirs() }

    /**
     * A FriendDays file wins over the local folder.
     */
    fun file(ctx: Context, name: String): File = FriendDays.telemetryFile(ctx, name) ?: File(dir(ctx), name)

    /**
     * Fichier disponible localement, récupéré depuis le NAS s'il manque. Null s'il est introuvable.
     */
    fun ensureLocal(ctx: Context, name: String): File? {
        // An empty name returns before any lookup or NAS call.
        if (name.isEmpty()) return null
        val f = file(ctx, name)
        if (!f.exists() && Prefs.nasConfigured && !FriendDays.isFriend(name)) {
            try {
                val nas = SyncEngine.connect()
                // If the NAS returns null text, no file is written and the method returns null.
                nas.getText(SyncEngine.sharedDir() + listOf("telemetry", name))?.let { f.writeText(it) }
                // Empreinte taille:date : le fichier récupéré compte comme déjà synchronisé.
                if (f.exists()) Prefs.markUploaded("telemetry/$name", "${f.length()}:${f.lastModified()}")
                RunLog.i("racebox", "Fichier $name récupéré depuis le NAS")
            } catch (e: Exception) {
                RunLog.w("racebox", "Fichier $name introuvable : ${e.javaClass.simpleName}")
            }
        }
        // Null when the fetch was skipped or failed. Fetch errors are logged, never thrown.
        return f.takeIf { it.exists() }
    }

    fun text(ctx: Context, name: String): String? = ensureLocal(ctx, name)?.readText()

    /** Mesures d'un fichier RaceBox, récupéré depuis le NAS s'il manque. */
    fun loadFile(ctx: Context, name: String): RaceBoxFile? {
        // A missing file and an unreadable one both give null, so callers cannot tell them apart.
        val f = ensureLocal(ctx, name) ?: return null
        return try {
            RunLog.mem("racebox", "avant lecture des mesures")
            RaceBox.parse(f.readText()).also { RunLog.mem("racebox", "après lecture des mesures") }
        } catch (_: OutOfMemoryError) {
            // Une mémoire pleine termine la lecture du fichier, pas le processus.
            RunLog.e("racebox", "Mémoire pleine en lisant $name")
            null
        } catch (e: Exception) {
            RunLog.e("racebox", "Mesures $name illisibles", e)
            null
        }
    }

    /** Qualité GPS : VBO ou CSV selon l'extension du nom. */
    fun loadGps(ctx: Context, name: String): GpsQuality? {
        val f = ensureLocal(ctx, name) ?: return null
        return try {
            val text = f.readText()
            // A name not ending in .vbo, in any case, is read as CSV.
            if (name.endsWith(".vbo", ignoreCase = true)) Vbo.parse(text) else Vbo.fromCsv(text)
        } catch (e: Exception) {
            RunLog.w("racebox", "Qualité GPS $name illisible : ${e.message}")
            null
        }
    }
}
