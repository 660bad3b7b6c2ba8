package ch.quavivia.nassync.policy

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings

/** Reads battery & temperature facts from the system, cached ~10s. */
object PowerState {
    /**
     * Process-wide cache: reads within 10 s of the last return the same facts, even if the plug
     * state changed meanwhile.
     */
    private var at = 0L
    private var last: PowerFacts? = null

    fun read(ctx: Context): PowerFacts {
        val now = System.currentTimeMillis()
        last?.let { if (now - at < 10_000) return it }
        // A null receiver returns the sticky battery broadcast without registering anything.
        val b = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Level is scaled to percent: level 45 of scale 50 gives 90.
        val level = b?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = b?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val plugged = (b?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // No battery broadcast: assume full rather than empty.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else 100
        // Temperature comes in tenths of a degree, so 315 gives 31.5; when missing it becomes
        // -0.1, below every heat limit.
        val tempC = (b?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1) / 10.0
        // Any failure reading thermal status counts as none, so it never stops a run.
        val thermal = try {
            ctx.getSystemService(PowerManager::class.java)?.currentThermalStatus
                ?: PowerManager.THERMAL_STATUS_NONE
        } catch (_: Throwable) { PowerManager.THERMAL_STATUS_NONE }
        // Only SEVERE or worse sets thermalSevere; lighter throttling passes.
        return PowerFacts(pct, plugged, tempC, thermal >= PowerManager.THERMAL_STATUS_SEVERE)
            .also { last = it; at = now }
    }

    /** True = the system ignores battery optimisation for this app. */
    fun ignoringOptimizations(ctx: Context): Boolean = try {
        // Any failure reads as not exempt.
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true
    } catch (_: Throwable) { false }

    /**
     * Opens the system dialog that adds NAS Sync to the exemption list. The straight dialog first
     * (one tap), the generic list as the fallback.
     */
    fun askExemption(ctx: Context) {
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${ctx.packageName}"))
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // Stops at the first intent that launches; if both fail, nothing is shown and no error
        // escapes.
        for (intent in listOf(direct, list)) {
            val ok = runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                .getOrDefault(false)
            if (ok) return
        }
    }

    /** Opens the app's system info page. */
    fun openAppSettings(ctx: Context) {
        runCatching {
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
