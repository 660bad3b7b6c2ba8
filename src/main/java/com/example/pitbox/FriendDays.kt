/*
 * Loads friends' track data from per-friend folders under filesDir/friends and keeps it,
 * read-only, in a Compose state. Every id and file reference is prefixed with the friend's id, so
 * the same ids from two friends stay distinct. The lookups scan that state on each call, and
 * withFriends appends friend days and sessions to the user's data for display. strip removes
 * prefixed entries so they never stay in the user's own data, and lookups find nothing until load
 * has run.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.io.File
import org.json.JSONObject

/** Journées des amis en LECTURE SEULE. Préfixage par ami pour que les doublons entre amis
 *  restent distincts, jetés à la sortie. */
object FriendDays {
    data class Loaded(val friendId: String, val pseudo: String, val data: PitData)

    /**
     * Loaded entries appear in the order listFiles returns the friend folders, and lookups keep
     * that order.
     */
    val all = mutableStateOf(emptyList<Loaded>())
    // Préfixe des identifiants d'amis ; séparateur '~' entre ami et identifiant.
    const val PREFIX = "fr~"
    fun isFriend(id: String?) = id != null && id.startsWith(PREFIX)
    /**
     * An empty reference stays empty so a missing link does not become a friend id; for example
     * pid("ab", "s1") gives "fr~ab~s1".
     */
    fun pid(friendId: String, id: String) =
        if (id.isEmpty()) "" else "$PREFIX$friendId~$id"
    fun split(id: String): Pair<String, String>? {
        if (!isFriend(id)) return null
        // With limit 2 the text is cut only at the first '~' after the prefix, so "fr~ab~x~y"
        // gives ("ab", "x~y").
        val rest = id.removePrefix(PREFIX).split('~', limit = 2)
        return if (rest.size == 2) rest[0] to rest[1] else null
    }

    /**
     * Besides ids, the day, car and tyre-set links are prefixed too, so lookups among one friend's
     * entries still match.
     */
    fun prefixed(friendId: String, d: PitData): PitData = d.copy(
        cars = d.cars.map { it.copy(id = pid(friendId, it.id)) },
        tyreSets = d.tyreSets.map { it.copy(id = pid(friendId, it.id), carId = pid(friendId, it.carId)) },
        days = d.days.map { it.copy(id = pid(friendId, it.id), carId = pid(friendId, it.carId)) },
        sessions = d.sessions.map {
            it.copy(
                id = pid(friendId, it.id), dayId = pid(friendId, it.dayId), tyreSetId = pid(friendId, it.tyreSetId),
                telemetry = pid(friendId, it.telemetry), obdFile = pid(friendId, it.obdFile), gpsFile = pid(friendId, it.gpsFile),
                // Champs locaux vidés pour les sessions d'amis.
                video = "", photoFile = "", noteFile = "", uploadId = "", shareId = ""
            )
        },
        good = emptyList(), settings = emptyMap()
    )

    /** Jette les éléments d'amis, qui ne doivent pas intégrer les données de l'utilisateur. */
    fun strip(d: PitData): PitData {
        // When nothing is prefixed, the same object is returned without copying or logging.
        if (d.days.none { isFriend(it.id) } && d.sessions.none { isFriend(it.id) } &&
            d.cars.none { isFriend(it.id) } && d.tyreSets.none { isFriend(it.id) }) return d
        RunLog.w("pbx", "Journée d'ami pas enregistrée dans mes données (lecture seule)")
        return d.copy(
            cars = d.cars.filter { !isFriend(it.id) },
            tyreSets = d.tyreSets.filter { !isFriend(it.id) },
            days = d.days.filter { !isFriend(it.id) },
            sessions = d.sessions.filter { !isFriend(it.id) },
        )
    }

    fun days(): List<TrackDay> = all.value.flatMap { it.data.days }
    /**
     * The first match wins, and the prefix keeps equal ids from different friends apart.
     */
    fun day(id: String): TrackDay? = all.value.flatMap { it.data.days }.firstOrNull { it.id == id }
    fun sessionsOf(dayId: String) = all.value.flatMap { it.data.sessions }.filter { it.dayId == dayId }.sortedBy { it.number }
    fun session(id: String) = all.value.flatMap { it.data.sessions }.firstOrNull { it.id == id }
    fun car(id: String): Car? = all.value.flatMap { it.data.cars }.firstOrNull { it.id == id }
    /**
     * Gives "" for a non-friend id or for a friend that is not loaded.
     */
    fun pseudoOf(id: String) = split(id)?.first?.let { fid -> all.value.find { it.friendId == fid }?.pseudo } ?: ""

    /** Fusionne les journées d'amis dans la vue agrégée (lecture seule, chemins préfixés). */
    fun withFriends(d: PitData): PitData =
        if (all.value.isEmpty()) d else d.copy(days = d.days + days(), sessions = d.sessions + all.value.flatMap { it.data.sessions })

    /** Fichier de télémétrie d'une session d'ami. */
    fun telemetryFile(ctx: Context, name: String): File? {
        // The name is a prefixed telemetry value, and split recovers the friend folder and the
        // file name.
        val (fid, tb) = split(name) ?: return null
        // If PbxImport.safeName rejects either part, no file is returned.
        val f = PbxImport.safeName(fid) ?: return null
        val t = PbxImport.safeName(tb) ?: return null
        return File(File(File(ctx.filesDir, "friends"), f), "telemetry/$t")
    }

    fun load(ctx: Context) {
        // The folder name serves as the friend id, and a missing friends folder gives an empty
        // list.
        all.value = (File(ctx.filesDir, "friends").listFiles().orEmpty()).mapNotNull { dir ->
            runCatching {
                // A folder with an unreadable or malformed pitbox.json, or one with no "data"
                // object, is skipped, and a missing pseudo reads as "".
                val root = JSONObject(File(dir, "pitbox.json").readText())
                Loaded(dir.name, root.optString("pseudo"), prefixed(dir.name, PitJson.read(root.getJSONObject("data"))))
            }.getOrNull()
        }
    }
}
