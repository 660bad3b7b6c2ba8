package stubs.server

import stubs.devices.GoProCamera

/**
 * Stand-in for a GoPro's Wi-Fi HTTP API (the camera at 10.5.5.9:8080 on its own access point), serving the card and
 * settings of a [GoProCamera]: GET /gopro/media/list (the card's files by folder, with creation time in camera
 * seconds and size), GET /videos/DCIM/<folder>/<file> (whole, or from a "Range: bytes=N-" with 206 and
 * Content-Range), GET /gopro/camera/presets/get (the declared presets by group) and GET
 * /gopro/camera/stream/start|stop (the live preview). [dropAt] cuts the next download after that many bytes, as a
 * lost Wi-Fi link does.
 */
object GoProHttp {
    private const val HOST = "10.5.5.9:8080"
    @Volatile var dropAt: Long? = null

    fun start(cam: GoProCamera) {
        StandInServer.serve(HOST, "gopro/media/list") {
            val files = synchronized(cam.card) { cam.card.toList() }.flatMap { r ->
                listOf("GX01%04d.MP4", "GL01%04d.LRV").map { n ->
                    """{"n":"${n.format(r.number)}","cre":"${r.createdSec}","mod":"${r.createdSec}","s":"${r.file.size}"}"""
                }
            }
            StandInServer.Answer(200, """{"id":"1","media":[{"d":"100GOPRO","fs":[${files.joinToString(",")}]}]}""")
        }
        StandInServer.serve(HOST, "videos/DCIM/") { call ->
            val name = call.path.substringAfterLast('/')
            val n = Regex("""G[XL]01(\d{4})\.(MP4|LRV)""").matchEntire(name)?.groupValues?.get(1)?.toInt()
            val rec = synchronized(cam.card) { cam.card.firstOrNull { it.number == n } }
                ?: return@serve StandInServer.Answer(404, "{}")
            val from = call.header("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
            val body = rec.file.copyOfRange(from.toInt(), rec.file.size)
            val cut = dropAt
            if (cut != null && cut < body.size) {
                dropAt = null
                // The link drops: the length is announced, part of the body goes out, then the connection closes.
                call.ex.responseHeaders.add("Content-Type", "video/mp4")
                call.ex.sendResponseHeaders(200, body.size.toLong())
                call.ex.responseBody.write(body, 0, cut.toInt())
                call.ex.responseBody.flush()
                runCatching { call.ex.close() }
                throw java.io.IOException("Wi-Fi link dropped")
            }
            if (from > 0) StandInServer.Answer(206, body, "video/mp4",
                mapOf("Content-Range" to "bytes $from-${rec.file.size - 1}/${rec.file.size}"))
            else StandInServer.Answer(200, body, "video/mp4")
        }
        StandInServer.serve(HOST, "gopro/camera/presets/get") {
            val groups = cam.presets.entries.groupBy { it.value.first }.map { (g, ps) ->
                val arr = ps.joinToString(",") { (id, p) ->
                    if (p.second.startsWith("PRESET_TITLE_")) """{"id":$id,"titleId":"${p.second}","userDefined":false}"""
                    else """{"id":$id,"titleId":"PRESET_TITLE_USER","customName":"${p.second}","userDefined":true}"""
                }
                """{"id":$g,"presetArray":[$arr]}"""
            }
            StandInServer.Answer(200, """{"presetGroupArray":[${groups.joinToString(",")}]}""")
        }
        StandInServer.serve(HOST, "gopro/camera/stream/start") { cam.streaming = true; StandInServer.Answer(200, "{}") }
        StandInServer.serve(HOST, "gopro/camera/stream/stop") { cam.streaming = false; StandInServer.Answer(200, "{}") }
    }
}
