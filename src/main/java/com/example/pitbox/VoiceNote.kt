package com.example.pitbox

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import java.io.File

/* ═════════════════════════════════════════════════════════════════════════════
   VOIX — note vocale enregistrée à un instant de la manche
   Une note est liée à un horodatage (repère "voice") et porte son nom.
   Limite de 60 s par note.
   ═════════════════════════════════════════════════════════════════════════════ */

object VoiceNote {
  val recording = mutableStateOf(false)   // un enregistrement est en cours
  val playing = mutableStateOf(0L)        // repère (ts) dont la note est en lecture

  private var rec: android.media.MediaRecorder? = null
  private var curAt = 0L

  fun dir(ctx: Context) = File(ctx.filesDir, "voicenotes").apply { mkdirs() }
  fun file(ctx: Context, atMs: Long) = File(dir(ctx), "$atMs.m4a")
  fun has(ctx: Context, atMs: Long) = file(ctx, atMs).let { it.exists() && it.length() > 0 }

  /** 1er appui = **démarre** l'enregistrement, 2e appui = **stoppe** et sauvegarde.
   *  S'arrête aussi seul à 60 s. */
  fun toggle(ctx: Context) { if (recording.value) stop() else start(ctx) }

  private fun start(ctx: Context) {
    val ok = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    // Without microphone permission, the bookmark is still added but nothing is recorded.
    if (!ok) { RunLog.w("boutons", "Note vocale : micro pas autorisé"); Bookmarks.add(System.currentTimeMillis(), "voice"); return }
    val at = System.currentTimeMillis()
    Bookmarks.add(at, "voice")   // le repère existe même si l'enregistrement échoue
    var made: MediaRecorder? = null
    try {
      @Suppress("DEPRECATION")
      val r = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()).also { made = it }
      r.setAudioSource(MediaRecorder.AudioSource.MIC)
      r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      // 64 kbit/s AAC caps a full 60 s note at about 64 000 × 60 / 8 = 480 000 bytes.
      r.setAudioEncodingBitRate(64_000); r.setAudioSamplingRate(32_000)
      r.setMaxDuration(60_000)
      // Reaching 60 s goes through stop(), so the recorder is released as it would be on a second
      // tap.
      r.setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop() }
      r.setOutputFile(file(ctx, at).absolutePath)
      r.prepare(); r.start()
      rec = r; curAt = at; recording.value = true
      RunLog.i("boutons", "🎙️ Note vocale : enregistrement")
    } catch (e: Exception) {
      RunLog.w("boutons", "Note vocale impossible : ${e.javaClass.simpleName}")
      runCatching { made?.release() }
      // The partial file is removed so that has() reports no note for this bookmark.
      runCatching { file(ctx, at).delete() }
      rec = null; recording.value = false
    }
  }

  fun stop() {
    // When there is no recorder, only the flag is cleared, so a stale recording state cannot
    // stick.
    val r = rec ?: run { recording.value = false; return }
    runCatching { r.stop() }       // peut lever si l'enregistrement était trop court
    runCatching { r.release() }
    rec = null; recording.value = false
    RunLog.i("boutons", "🎙️ Note vocale enregistrée")
  }

  /** Quand un repère est déplacé, la note le suit. */
  fun move(from: Long, to: Long) {
    val ctx = PitBoxApp.instance
    // A failed rename leaves the note under the old timestamp.
    if (has(ctx, from)) runCatching { file(ctx, from).renameTo(file(ctx, to)) }
  }

  fun delete(atMs: Long) { runCatching { file(PitBoxApp.instance, atMs).delete() } }

  // ── Lecture ─────────────────────────────────────────────────────────────
  private var player: MediaPlayer? = null
  fun play(atMs: Long) {
    runCatching { player?.release() }; player = null
    // This check runs after any current player is released, so tapping the same bookmark stops
    // playback and tapping another switches to it.
    if (playing.value == atMs) { playing.value = 0L; return }     // 2e tap = stop
    val f = file(PitBoxApp.instance, atMs)
    if (!f.exists()) { playing.value = 0L; return }
    val p = MediaPlayer()
    runCatching {
      p.setDataSource(f.absolutePath)
      // Finished playback releases its own player and clears the playing bookmark.
      p.setOnCompletionListener { playing.value = 0L; it.release(); player = null }
      p.prepare(); p.start()
      player = p; playing.value = atMs
    }.onFailure { runCatching { p.release() } }
  }
}
