package ch.quavivia.nassync.backup

import org.json.JSONObject

/** Encrypted envelope of a backup: key derivation parameters and data, in Base64. */
data class SealedFile(
    val app: String,
    val version: Int,
    val iterations: Int,
    val salt: String,
    val iv: String,
    val data: String,
) {
    fun toJson(): String = JSONObject()
        .put("app", app).put("version", version).put("iterations", iterations)
        .put("salt", salt).put("iv", iv).put("data", data)
        .toString()

    companion object {
        /** The envelope in [bytes], or null when it is none. */
        fun parse(bytes: ByteArray): SealedFile? = runCatching {
            val o = JSONObject(bytes.toString(Charsets.UTF_8))
            require(o.has("app") && o.has("iv") && o.has("data"))
            SealedFile(o.getString("app"), o.optInt("version"), o.optInt("iterations"),
                o.optString("salt"), o.getString("iv"), o.getString("data"))
        }.getOrNull()
    }
}
