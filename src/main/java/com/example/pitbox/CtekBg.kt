package com.example.pitbox

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.delay

object CtekBg {
    private const val WORK = "ctek_bg"               // filet périodique (2 h)
    private const val NOW = "ctek_bg_now"            // lecture immédiate déclenchée par un CTEK vu
    const val ACTION = "com.example.pitbox.CTEK_SEEN"  // action du broadcast de détection BLE
    const val PAUSE_MS = 12L * 3600_000L             // < 12 h depuis la dernière OK d'un CTEK → pause
    const val EVERY_H = 2L                           // cadence du filet périodique, en heures
    const val OPEN_MS = 3_600_000L                   // délai mini depuis le dernier essai ou la dernière lecture
    const val RESCAN_MS = 21_600_000L                // relance de la recherche au plus tard toutes les 6 h
    const val RETRY_MS = 3_600_000L                  // délai mini entre deux essais du filet
    const val RETRY_SEEN_MS = 900_000L               // délai mini entre deux essais sur un CTEK vu à portée

    // Interrupteur de la lecture en arrière-plan (prefs "ctek_bg"), activé par défaut.
    var on: Boolean
        get() = runCatching { Prefs.sp.getBoolean("ctek_bg", true) }.getOrDefault(true)
        set(v) { runCatching { Prefs.sp.edit().putBoolean("ctek_bg", v).apply() } }

    // Un CTEK a-t-il besoin d'une lecture ? Oui si jamais lu, ou si sa dernière lecture
    // confirmée (OK) remonte à 12 h ou plus.
    fun due(lastReadAt: Long, now: Long): Boolean = lastReadAt <= 0L || now - lastReadAt >= PAUSE_MS

    // Au moins OPEN_MS depuis le dernier essai ou la dernière lecture (ou horloge qui a reculé).
    fun openDue(lastTryAt: Long, lastReadAt: Long, now: Long): Boolean {
        // For example, a try at 10:00, a read at 9:00 and now 10:30 gives 30 min since the latest,
        // under OPEN_MS, so the result is false.
        val last = maxOf(lastTryAt, lastReadAt)
        return last <= 0L || now - last >= OPEN_MS || now < last
    }

    // Nouvel essai permis ? Délai plus court quand le CTEK vient d'être vu à portée.
    fun tryDue(lastTryAt: Long, now: Long, seen: Boolean = false): Boolean =
        lastTryAt <= 0L || now - lastTryAt >= (if (seen) RETRY_SEEN_MS else RETRY_MS) || now < lastTryAt

    // CTEK minimaux à surveiller : code valide, MAC enregistrée, et besoin de lecture.
    fun watched(cars: List<Car>, lastRead: (String) -> Long, now: Long): List<String> =
        cars.filter { Ctek.valid(it.ctekCode) && it.ctekMac.isNotBlank() && due(lastRead(it.id), now) }
            .map { it.ctekMac.uppercase() }.distinct()

    // Plage 23 h → 6 h : aucune lecture automatique de nuit. Heures locales du téléphone.
    // On ne réécoute pas le CTEK la nuit.
    fun quiet(hour: Int): Boolean = hour >= 23 || hour < 6

    // Empreinte stable (MAC triées) de la liste à surveiller — sert à détecter un changement.
    fun sig(macs: List<String>): String =
        macs.map { it.uppercase() }.distinct().sorted().joinToString(",")

    // Pourquoi repartir la recherche à ce réveil ? null = laisser tourner telle quelle.
    fun restartWhy(sig: String, lastSig: String, now: Long, lastAt: Long,
                   boot: Long, lastBoot: Long, lot: String, lastLot: String): String? = when {
        // Rien à surveiller, et rien n'a changé.
        sig == lastSig && sig.isEmpty() -> null
        // La liste des CTEK à surveiller a changé : on la rattrape tout de suite.
        sig != lastSig && sig.isEmpty() -> "plus aucun CTEK à surveiller"
        // An empty lastSig means the previous state was a stopped scan.
        sig != lastSig && lastSig.isEmpty() -> "CTEK à surveiller"
        sig != lastSig -> "liste des CTEK changée"
        // Heure de démarrage du téléphone décalée de plus d'une minute.
        abs(boot - lastBoot) > 60_000L -> "téléphone redémarré"
        lot != lastLot -> "nouvelle version de PitBox"
        // Sinon, relance au plus tard toutes les 6 h (ou si l'horloge a reculé).
        now - lastAt in 0 until RESCAN_MS -> null
        else -> "contrôle toutes les 6 h"
    }

    /** MAC → voiture porteuse (code valide), ou null. */
    fun carOf(cars: List<Car>, mac: String): Car? =
        cars.firstOrNull { it.ctekMac.equals(mac, ignoreCase = true) && Ctek.valid(it.ctekCode) }

    /** (Re)planifie : filet périodique + recherche auto si au moins un CTEK est exploitable. */
    fun schedule(ctx: Context, why: String = "") {
        val wm = WorkManager.getInstance(ctx)
        // This only checks code validity, so the periodic work may run even when no MAC is
        // registered and watched() is empty.
        if (!on || Eco.on || Repo.data.cars.none { Ctek.valid(it.ctekCode) }) {
            wm.cancelUniqueWork(WORK)
            stopScan(ctx)   // rien à surveiller ou interrupteur coupé → on lâche la radio
            return
        }
        // UPDATE changes an already scheduled request in place instead of cancelling it, so
        // calling schedule again does not restart the 2 h cadence.
        wm.enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<CtekWorker>(EVERY_H, TimeUnit.HOURS).build()
        )
        refreshScan(ctx, why)
    }

    private fun pending(ctx: Context): PendingIntent {
        val i = Intent(ctx, CtekScanReceiver::class.java).setAction(ACTION)
        val fl = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        // stopScan only stops the scan if it gets a PendingIntent matching the one given to
        // startScan, so the same intent, request code and flags are rebuilt here. From API 31 it
        // must be mutable so the system can add scan results as extras.
        return PendingIntent.getBroadcast(ctx, 1931, i, fl)
    }

    private fun scanner(ctx: Context): BluetoothLeScanner? {
        val am = ctx.getSystemService(BluetoothManager::class.java) ?: return null
        return am.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
    }

    /**
     * (Re)lance le scan natif filtré par MAC (adresse exacte). Les détections arrivent par
     * PendingIntent au CtekScanReceiver. On ne le relance que si restartWhy() donne une raison.
     */
    fun refreshScan(ctx: Context, why: String = "") {
        if (!Ctek.canUse(ctx)) return           // BLE non accordé / absent → pas de scan
        val sc = scanner(ctx) ?: return
        // La nuit : aucun CTEK n'est écouté, donc aucun filtre → on lâche la radio (arrêt du scan)
        // et on réévaluera à un prochain réveil.
        val night = quiet(LocalTime.now().hour)
        // At night or with the switch off, the list is empty, so the empty sig gives "plus aucun
        // CTEK" once. The scan then stays stopped until the list is non-empty again.
        val macs = if (on && !night) watched(Repo.data.cars, Ctek::lastReadAt, System.currentTimeMillis())
        else emptyList()
        val s = sig(macs)
        val now = System.currentTimeMillis()
        // The estimated boot instant is wall time minus elapsed time since boot. It stays nearly
        // constant across wakes within one boot and jumps after a restart. A wall clock change
        // also shifts it, which is why restartWhy allows 60 s of drift.
        val boot = now - android.os.SystemClock.elapsedRealtime()
        val p = Prefs.sp
        val reason = restartWhy(
            s, p.getString("ctek_scan_sig", "") ?: "", now, p.getLong("ctek_scan_at", 0L),
            boot, p.getLong("ctek_scan_boot", 0L),
            "29.11.2026 07:34 +01:00", p.getString("ctek_scan_lot", "") ?: "")
            ?: return                           // aucune raison de relancer : on la laisse
        // On coupe d'abord, même pour repartir juste après.
        runCatching { sc.stopScan(pending(ctx)) }
        // The state is saved before the empty check, so a stop is recorded too. On the next wake,
        // an empty sig equals the empty lastSig, restartWhy gives null, and the stop is not logged
        // again.
        p.edit().putString("ctek_scan_sig", s).putLong("ctek_scan_at", now).putLong("ctek_scan_boot", boot)
            .putString("ctek_scan_lot", "29.11.2026 07:34 +01:00").apply()
        if (macs.isEmpty()) {
            RunLog.i("ctek", "Recherche du CTEK arrêtée : " +
                ( if (night) "la nuit (23 h – 6 h)" else reason) +
                (if (why.isNotEmpty()) " ($why)" else ""))
            return
        }
        val filters = macs.map { ScanFilter.Builder().setDeviceAddress(it).build() }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        // A thrown exception, such as a missing permission, is logged as result -1 instead of
        // failing the wake.
        val r = runCatching { sc.startScan(filters, settings, pending(ctx)) }.getOrDefault(-1)
        RunLog.i("ctek", "Recherche du CTEK relancée : $reason" +
            (if (why.isNotEmpty()) " ($why)" else "") + ", ${macs.size} CTEK (résultat $r)")
    }

    /** Arrête la recherche BLE (plus aucun CTEK, ou interrupteur coupé). */
    fun stopScan(ctx: Context) {
        if (!Ctek.canUse(ctx)) return
        runCatching { scanner(ctx)?.stopScan(pending(ctx)) }
        // Clearing the stored sig makes the next non-empty list count as a change, so the scan
        // restarts. The message is logged only when a scan was recorded.
        if ((Prefs.sp.getString("ctek_scan_sig", "") ?: "").isNotEmpty()) {
            Prefs.sp.edit().putString("ctek_scan_sig", "").apply()
            RunLog.i("ctek", "Recherche du CTEK arrêtée : lecture en arrière-plan coupée ou plus de CTEK")
        }
    }

    // Un CTEK vient d'être vu → lecture immédiate de ce CTEK.
    fun readSoon(ctx: Context, mac: String) {
        // KEEP drops new sightings, including other MACs, while a NOW read is queued or running.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            NOW, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<CtekWorker>().setInputData(workDataOf("mac" to mac)).build()
        )
    }

    // Lecture en arrière-plan : mac = CTEK vu à portée, ou null pour le filet périodique.
    suspend fun run(ctx: Context, mac: String?) {
        if (!on || Eco.on || !Ctek.canUse(ctx)) return
        // La nuit on ne lit rien sur le CTEK, on se contente de remettre la recherche à jour.
        if (quiet(LocalTime.now().hour)) { refreshScan(ctx, "nuit"); return }
        val now = System.currentTimeMillis()
        // A MAC with no car holding a valid code gives no target, and only the scan refresh runs.
        val targets = if (mac != null) listOfNotNull(carOf(Repo.data.cars, mac))
        else Repo.data.cars.filter { Ctek.valid(it.ctekCode) }
        // Délai entre deux essais (tryDue) :
        //  - CTEK vu à portée (broadcast) → au plus 1 essai / 15 min
        //  - filet périodique (sans déclencheur) → au plus 1 essai / 1 h
        //  - et jamais moins de 12 h après la dernière lecture OK (PAUSE_MS, due()).
        targets.filter { due(Ctek.lastReadAt(it.id), now) && tryDue(Ctek.lastTryAt(it.id), now, mac != null) }.forEach { c ->
            while (Ctek.busy.value != null) delay(1000)          // attend la lecture en cours
            Ctek.read(ctx, c, true, if (mac != null) "CTEK vu à portée" else "contrôle en arrière-plan")
            delay(500)
            while (Ctek.busy.value != null) delay(1000)          // attend la fin de la session
        }
        // Puis on vérifie, au même réveil, que la recherche CTEK tourne sur les bonnes MAC.
        refreshScan(ctx, "contrôle en arrière-plan")
    }

}
