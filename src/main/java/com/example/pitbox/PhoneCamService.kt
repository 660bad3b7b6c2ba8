/*
 * Runs the phone camera as a foreground service that records one video into shared storage under
 * Movies/PitBox. onStartCommand posts an ongoing notification and enters the foreground. It then
 * either reads the accelerometer to choose a rotation (auto orientation) or uses the configured
 * one, and calls start. start waits for the CameraX provider, and record binds a VideoCapture,
 * dropping settings until the bind succeeds, then starts recording. Progress goes into shared
 * PhoneCam state, which the Finalize event clears before unbinding and stopping the service;
 * onDestroy stops any recording still open.
 */
package com.example.pitbox

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.util.Range
import android.view.Surface
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * La caméra du téléphone, en service de premier plan. CameraX est liée au cycle du
 * service et la vidéo part dans Films/PitBox.
 *
 * Les réglages que le matériel refuse (cadence, aperçu) se retentent sans, du plus
 * complet au plus simple, avant de filmer sans eux.
 */
class PhoneCamService : LifecycleService() {

    /**
     * Rotation applied to the preview and the capture; senseThen or start overwrites it before
     * record reads it.
     */
    private var rot = Surface.ROTATION_90

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val t   = AppLocale.wrap(this)
        // Tapping the notification brings MainActivity forward; SINGLE_TOP reuses an instance
        // already on top instead of stacking a new one.
        val open = PendingIntent.getActivity(
            this, 15, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(this, "sync")
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(t.getString(R.string.cam_notif_title))
            .setContentText(t.getString(R.string.cam_notif_text))
            .setOngoing(true).setContentIntent(open).build()
        // Sound needs both the setting and the microphone check, so the foreground type and
        // withAudioEnabled always agree.
        val audio = PhoneCam.audio && PhoneCam.micAllowed(this)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Caméra toujours, micro seulement si le son est demandé et permis.
                val ty = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    (if (audio) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
                startForeground(1500, n, ty)
            } else startForeground(1500, n)
        } catch (e: Exception) {
            // If the service cannot enter the foreground, the state is reset and the service stops
            // before any camera work begins.
            RunLog.w("camera", "Caméra du téléphone impossible à lancer : ${e.javaClass.simpleName}")
            PhoneCam.state.value = ""
            stopSelf()
            return START_NOT_STICKY
        }
        // Auto : la tenue du téléphone se lit d'abord à l'accéléromètre.
        if (PhoneCam.orientation == "auto") senseThen { start(audio) }
        else start(audio)
        // Not sticky: if the process is killed, the system does not recreate the service to film
        // again.
        return START_NOT_STICKY
    }

    /** Lit l'accéléromètre (10 mesures, ou 0,8 s au plus), fixe la rotation, puis lance next. */
    private fun senseThen(next: () -> Unit) {
        val sm  = getSystemService(SensorManager::class.java)
        val acc = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // The timeout runs on the main looper, so finish is never called from two threads at once.
        val h   = Handler(mainLooper)
        var done = false
        val samples = ArrayList<FloatArray>()
        lateinit var listener: SensorEventListener
        // Three paths reach finish: the tenth sample, the 0.8 s timeout, or a missing sensor. The
        // done flag lets only the first call act, so next runs once.
        fun finish() {
            if (done) return
            done = true
            runCatching { sm?.unregisterListener(listener) }
            // Averages each axis over the samples; for example (0, 9.8, 0.2) and (0.2, 9.6, 0)
            // average to (0.1, 9.7, 0.1).
            val avg = if (samples.isEmpty()) null
                      else FloatArray(3) { i -> samples.map { it[i] }.average().toFloat() }
            val o = avg?.let { PhoneCam.orientFromGravity(it[0], it[1], it[2]) }
            PhoneCam.sensed.value = o
            // With no samples, or a reading orientFromGravity rejects, the last stored orientation
            // is used, or "land" if none was stored. Only a real reading replaces the stored
            // value.
            val use = o ?: (Prefs.sp.getString("cam_orient_last", "land") ?: "land")
            rot = PhoneCam.rotationOf(use)
            if (o != null) Prefs.sp.edit().putString("cam_orient_last", o).apply()
            RunLog.i("camera", "Tenue du téléphone : " +
                (if (o == null) "à plat ou inconnue, dernier choix gardé" else o))
            next()
        }
        listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // Copies only the first three values (x, y, z) into a separate array.
                samples.add(e.values.copyOf(3))
                if (samples.size >= 10) finish()
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        // Without a sensor manager or an accelerometer, finish runs at once with no samples and
        // falls back to the stored orientation.
        if (acc == null || sm == null) return finish()
        sm.registerListener(listener, acc, SensorManager.SENSOR_DELAY_GAME)
        // The timeout is not cancelled after ten samples; done makes its later call do nothing.
        h.postDelayed({ finish() }, 800L)   // délai dépassé : on prend ce qu'on a
    }

    private fun start(audio: Boolean) {
        // A fixed orientation sets rot here, so the sensed value only counts in auto mode.
        if (PhoneCam.orientation != "auto") rot = PhoneCam.rotationOf(PhoneCam.orientation)
        val f = ProcessCameraProvider.getInstance(this)
        // Runs on the main executor once the provider is ready. Any exception from get or record
        // is logged and stored in lastError, and it stops the service.
        f.addListener({
            runCatching { record(f.get(), audio) }.onFailure {
                RunLog.w("camera", "Caméra du téléphone : ${it.javaClass.simpleName} ${it.message.orEmpty()}")
                PhoneCam.lastError.value = it.javaClass.simpleName
                PhoneCam.state.value = ""
                stopSelf()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun record(provider: ProcessCameraProvider, audio: Boolean) {
        val q = PhoneCam.qualityOf(PhoneCam.quality)
        // Asks for quality q; if the device cannot give it, CameraX tries lower qualities first,
        // then higher ones.
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(q, FallbackStrategy.lowerQualityOrHigherThan(q)))
            .build()

        // Stabilisation seulement si la caméra choisie l'annonce.
        val stabOk = PhoneCam.stab && run {
            try {
                // Checks the first camera the selector matches. A failed query counts as no
                // stabilization.
                val info = PhoneCam.selector().filter(provider.availableCameraInfos).firstOrNull()
                info != null && Recorder.getVideoCapabilities(info).isStabilizationSupported
            } catch (_: Throwable) { false }
        }

        // Each try builds a new VideoCapture on the same recorder. The frame-rate range pins both
        // ends to PhoneCam.fps, so 30 gives Range(30, 30).
        fun build(withFps: Boolean) = VideoCapture.Builder(recorder).apply {
            if (withFps) setTargetFrameRate(Range(PhoneCam.fps, PhoneCam.fps))
            if (stabOk) setVideoStabilizationEnabled(true)
            setTargetRotation(rot)
        }.build()

        val pv = Preview.Builder().setTargetRotation(rot).build()
        var previewBound = false

        // Returns the bound capture, or null after logging the refused combination and unbinding
        // all, so the next try starts clean. previewBound tells whether the bind that worked
        // included the preview.
        fun tryBind(withFps: Boolean, withPreview: Boolean): VideoCapture<Recorder>? = try {
            val v = build(withFps)
            if (withPreview) provider.bindToLifecycle(this, PhoneCam.selector(), v, pv)
            else provider.bindToLifecycle(this, PhoneCam.selector(), v)
            previewBound = withPreview
            v
        } catch (e: Exception) {
            RunLog.w("camera", "Réglage refusé (${if (withFps) "${PhoneCam.fps} i/s" else "cadence par défaut"}"
                + (if (withPreview) ", avec aperçu" else "") + ") : ${e.javaClass.simpleName}")
            provider.unbindAll(); null
        }

        // Clears any earlier bindings before the first try.
        provider.unbindAll()
        // Essais du plus complet au plus simple : cadence et aperçu, cadence seule,
        // aperçu seul, puis ni l'un ni l'autre.
        val vc = tryBind(true, true)
            ?: tryBind(true, false)
            ?: tryBind(false, true)
            ?: build(false).also { provider.bindToLifecycle(this, PhoneCam.selector(), it) }
        // The preview is published only if it was actually bound.
        PhoneCam.preview.value = if (previewBound) pv else null

        // L'état "rec" ne vient qu'avec l'événement Start.
        val name = "PitBox-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val opts = MediaStoreOutputOptions.Builder(contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            .setContentValues(ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, "$name.mp4")
                // Puts the file in the Movies/PitBox folder of shared media storage.
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/PitBox")
            }).build()
        // Stays 0 until a Status event arrives; Finalize then falls back to since.
        var startMs = 0L   // début réel, déduit du premier Status
        PhoneCam.recording = vc.output.prepareRecording(this, opts)
            .apply { if (audio) withAudioEnabled() }
            .start(ContextCompat.getMainExecutor(this)) { e ->
                when (e) {
                    is VideoRecordEvent.Start -> {
                        // The UI only switches to "rec" and starts its clock once the recorder
                        // reports Start.
                        PhoneCam.state.value = "rec"; PhoneCam.since.longValue = System.currentTimeMillis()
                        RunLog.i("camera", "Caméra du téléphone : enregistrement lancé " +
                            "(${PhoneCam.lens}, ${PhoneCam.quality}, ${PhoneCam.fps} i/s, son ${if (audio) "oui" else "non"})")
                    }
                    is VideoRecordEvent.Status -> {
                        // The first Status gives the real start as now minus the recorded time:
                        // 10,000 ms with 1,500,000,000 ns recorded gives 8,500.
                        if (startMs == 0L)
                            startMs = System.currentTimeMillis() -
                                e.recordingStats.recordedDurationNanos / 1_000_000
                    }
                    is VideoRecordEvent.Finalize -> {
                        val u = e.outputResults.outputUri
                        // An inactive source is not stored in lastError; other errors are logged
                        // and stored as "E" plus the code.
                        if (e.hasError() && e.error != VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE) {
                            RunLog.w("camera", "Caméra du téléphone : fin en erreur ${e.error}")
                            PhoneCam.lastError.value = "E${e.error}"
                        }
                        // A clip is added only if an output file exists, even when the recording
                        // ended in an error.
                        if (u != Uri.EMPTY) {
                            val st = if (startMs > 0L) startMs else PhoneCam.since.longValue
                            PhoneCam.clips = PhoneCam.clips +
                                PhoneCam.Clip(u.toString(), st, System.currentTimeMillis())
                            RunLog.i("camera", "Vidéo du téléphone rangée dans Films/PitBox " +
                                "(${(System.currentTimeMillis() - st) / 1000} s)")
                            PhoneCam.attachRecent()
                        }
                        // Finalize ends the session: shared state is cleared, the camera is
                        // unbound and the service stops.
                        PhoneCam.state.value = ""; PhoneCam.recording = null; PhoneCam.preview.value = null
                        provider.unbindAll(); stopSelf()
                    }
                }
            }
    }

    override fun onDestroy() {
        // Stops a recording still running when the service is destroyed, and clears the reference
        // so it is not stopped twice.
        PhoneCam.recording?.stop()   // clôt le fichier en cours
        PhoneCam.recording = null
        super.onDestroy()
    }
}
