package com.example.pitbox

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.content.ContextCompat

/** Inventaire des autorisations Android de PITBOX, pour la page
 *  « Autorisations » des Paramètres.
 *
 *  Trois familles :
 *   - RUNTIME : dialogue système Autoriser/Refuser.
 *   - SPECIAL : pas de dialogue — on ouvre la page Réglages Android dédiée
 *     (`openSettings()`).
 *   - AUTO : accordées à l'installation, rien à demander ; affichées quand même.
 *
 *  `battery` et `exact_alarm` n'ont pas d'état via `checkSelfPermission` : on lit
 *  l'état du système. */
object AppPermissions {

    enum class Kind { AUTO, RUNTIME, SPECIAL }

    /** Une autorisation. `permission` null pour les SPECIAL / AUTO (état lu
     *  autrement). `minSdk` : ignorée en deçà. `advised` : ne compte PAS dans
     *  le décompte des autorisations manquantes. */
    data class Perm(
        val id: String,
        val title: Int,
        val why: Int,
        val kind: Kind,
        val permission: String? = null,
        val minSdk: Int = 0,
        val advised: Boolean = false,
    )

    /**
     * Ids are matched as strings in granted() and openSettings(), so renaming an id silently drops
     * its special branch.
     */
    val all: List<Perm> = listOf(
        Perm("notifications", R.string.perm_notif, R.string.perm_notif_why,
            Kind.RUNTIME, android.Manifest.permission.POST_NOTIFICATIONS, minSdk = 33),
        Perm("exact_alarm", R.string.perm_alarm, R.string.perm_alarm_why,
            Kind.SPECIAL, minSdk = 31),
        Perm("local_network", R.string.perm_local, R.string.perm_local_why,
            Kind.RUNTIME, "android.permission.ACCESS_LOCAL_NETWORK", minSdk = 37),
        Perm("bluetooth", R.string.perm_bt, R.string.perm_bt_why,
            Kind.RUNTIME, android.Manifest.permission.BLUETOOTH_CONNECT, minSdk = 31, advised = true),
        Perm("bt_scan", R.string.perm_btscan, R.string.perm_btscan_why,
            Kind.RUNTIME, android.Manifest.permission.BLUETOOTH_SCAN, minSdk = 31, advised = true),
        Perm("location", R.string.perm_location, R.string.perm_location_why,
            Kind.RUNTIME, android.Manifest.permission.ACCESS_FINE_LOCATION, advised = true),
        Perm("wifi_nearby", R.string.perm_wifi, R.string.perm_wifi_why,
            Kind.RUNTIME, android.Manifest.permission.NEARBY_WIFI_DEVICES, minSdk = 33, advised = true),
        Perm("camera", R.string.perm_camera, R.string.perm_camera_why,
            Kind.RUNTIME, android.Manifest.permission.CAMERA, advised = true),
        Perm("microphone", R.string.perm_mic, R.string.perm_mic_why,
            Kind.RUNTIME, android.Manifest.permission.RECORD_AUDIO, advised = true),
        Perm("fg_camera", R.string.perm_fgcamera, R.string.perm_fgcamera_why, Kind.AUTO),
        Perm("wifi_change", R.string.perm_wifichange, R.string.perm_wifichange_why,
            Kind.AUTO),
        Perm("fg_location", R.string.perm_fglocation, R.string.perm_fglocation_why, Kind.AUTO),
        Perm("fg_device", R.string.perm_fgdevice, R.string.perm_fgdevice_why, Kind.AUTO),
        Perm("battery", R.string.perm_battery, R.string.perm_battery_why,
            Kind.SPECIAL, minSdk = 23, advised = true),
        Perm("internet", R.string.perm_internet, R.string.perm_internet_why,
            Kind.AUTO),
        Perm("network_state", R.string.perm_netstate, R.string.perm_netstate_why,
            Kind.AUTO),
        Perm("foreground", R.string.perm_foreground, R.string.perm_foreground_why,
            Kind.AUTO),
        Perm("vibrate", R.string.perm_vibrate, R.string.perm_vibrate_why, Kind.AUTO),
        Perm("bluetooth_legacy", R.string.perm_bt_old, R.string.perm_bt_old_why,
            Kind.AUTO),
        Perm("bluetooth_admin_legacy", R.string.perm_btadmin_old, R.string.perm_bt_old_why,
            Kind.AUTO),
    )

    /** Compteur d'état observable par l'UI pour relire les autorisations. */
    val tick: MutableIntState = mutableIntStateOf(0)

    /** Active sur CE système ? */
    fun applies(p: Perm): Boolean = Build.VERSION.SDK_INT >= p.minSdk

    /** Accordée ? AUTO = toujours oui. SPECIAL = état système, pas
     *  `checkSelfPermission`. Une autorisation sans objet sur ce système -> vrai. */
    fun granted(ctx: Context, p: Perm): Boolean = when {
        // AUTO comes first, so those entries are always granted whatever their other fields.
        p.kind == Kind.AUTO -> true
        // Below minSdk the permission does not exist on this system, so it counts as granted and
        // never adds to missing().
        !applies(p) -> true
        // exact_alarm and battery have no permission string, so they must be matched by id before
        // the generic checkSelfPermission branch.
        p.id == "exact_alarm" ->
            if (Build.VERSION.SDK_INT >= 31) {
                // A null AlarmManager reads as not granted; below API 31 exact alarms need no
                // approval.
                ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true
            } else true
        // A null PowerManager reads as not granted.
        p.id == "battery" ->
            ctx.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(ctx.packageName) == true
        // A RUNTIME entry without a permission string falls to the else branch and counts as
        // granted.
        p.permission != null ->
            ContextCompat.checkSelfPermission(ctx, p.permission) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        else -> true
    }

    /** Nb d'autorisations importantes (hors `advised`) à accorder. */
    fun missing(ctx: Context): Int =
        all.count { applies(it) && !it.advised && !granted(ctx, it) }

    /** Ouvre la page Réglages Android de CETTE appli. Pour réveil exact, économie
     *  d'énergie et notifications, la page dédiée ; sinon la page de détail de
     *  l'appli, qui sert aussi de repli si l'intent dédié échoue. */
    fun openSettings(ctx: Context, p: Perm?) {
        // The package URI points the settings page at this app rather than at a general list.
        val pkg = Uri.parse("package:${ctx.packageName}")
        val intent = when (p?.id) {
            "exact_alarm" -> if (Build.VERSION.SDK_INT >= 31)
                // Below API 31 this yields null, so the app details page is used instead.
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg) else null
            "battery" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            else -> null
        } ?: Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
        // If the dedicated page cannot be opened, the app details page is tried once more. A
        // second failure is ignored, so the user sees nothing.
        return try {
            // NEW_TASK lets this start from a context that is not an Activity.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            RunLog.w("autorisations", "Réglages Android introuvables (${p?.id}) : ${e.javaClass.simpleName}")
            try {
                ctx.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {
                // Repli impossible : on ignore.
            }
        }
    }
}
