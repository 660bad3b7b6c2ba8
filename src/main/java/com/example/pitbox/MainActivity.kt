package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // The locale has to be applied to the base context before super, or resources resolve in
        // the system language.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }
    /** Intention reçue pendant que l'appli tourne : elle passe par la même
     *  porte que celle du lancement. */
    override fun onNewIntent(intent: Intent) {
        // The intent is passed on directly; getIntent() still returns the launch intent.
        super.onNewIntent(intent)
        openFromIntent(intent)
    }

    /** Aiguille l'intention reçue (notification, partage, widget, paddock).
     *  onCreate et onNewIntent passent par ici : une seule porte d'entrée à tenir. */
    private fun openFromIntent(incoming: Intent?) {
        val intent = incoming ?: return
        // These two read every intent, even when a later branch returns early.
        UpdateNotify.fromIntent(this@MainActivity, intent)
        DevMode.fromIntent(intent)
        val manifestoOpen = intent.getStringExtra("nassync_open")
        if (manifestoOpen != null) {
            // Notification de la synchro touchée : on ouvre la sauvegarde.
            intent.removeExtra("nassync_open")
            RunLog.i("notif", "Ouverture depuis une notification de la synchro : $manifestoOpen")
            // Only "conflict" also sets openFirst; any other value just opens the backup.
            if (manifestoOpen == "conflict") {
                SharedData.openFirst.value = true
            }
            GommeTips.go.value = "backup"
            return
        }

        val shared = InvoiceShare.fromIntent(this, intent)
        if (shared != null) {
            val (file, openNext) = shared
            InvoiceShare.offer(this, file, openNext)
            // Une seule réception par intention.
            intent.action = null
            return
        }

        // SEND carries the file in EXTRA_STREAM and VIEW carries it in data. From API 33 the typed
        // overload replaces the deprecated one.
        val incomingFile = when (intent.action) {
            Intent.ACTION_SEND ->
                if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }

        // .pbx d'abord : PbxImport passe avant l'import générique.
        if (incomingFile != null && PbxImport.claims(this, incomingFile)) {
            PbxImport.start(incomingFile)
            intent.action = null
            return
        }

        if (incomingFile != null) {
            // Tout autre fichier reçu part à l'import générique.
            RunLog.i("racebox", "Fichier reçu par partage ou « Ouvrir avec »")
            GpsDev.importOther(this, listOf(incomingFile), dayId = "")
            intent.action = null
            return
        }
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // Plusieurs fichiers d'un coup.
            val many = (if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)) ?: emptyList()
            // A missing or empty list falls through to the widget and paddock checks.
            if (many.isNotEmpty()) {
                RunLog.i("racebox", "${many.size} fichier(s) reçus par partage")
                GpsDev.importOther(this, many, dayId = "")
                intent.action = null
                return
            }
        }

        // --- Widget : ouvrir la journée demandée ---
        intent.getStringExtra("widget_action")?.let { action ->
            val day = intent.getStringExtra("widget_day").orEmpty()
            intent.removeExtra("widget_action")
            RunLog.i("widget", "Ouverture depuis le widget : $action")
            if (action == "paddock") {
                // Dernière session du jour, sinon une nouvelle si le jour existe,
                // sinon la session d'aujourd'hui.
                val id = Repo.sessionsOf(day).lastOrNull()?.id
                    ?: if (Repo.day(day) != null) newSession(day) else Paddock.todaySession()
                // An empty id skips Paddock.show. The second argument is 1 while SessionTimer is
                // running and 0 otherwise.
                if (id.isNotEmpty()) Paddock.show(id, if (SessionTimer.running) 1 else 0)
            } else {
                // An action for a day Repo does not know is dropped without notice.
                if (Repo.day(day) != null) WidgetLink.pending.value = action to day
            }
            // A widget intent always returns here, so paddock_session is never read from it.
            return
        }

        // Paddock : un tap sur la notification de session.
        intent.getStringExtra("paddock_session")?.let { id ->
            if (id.isNotEmpty()) Paddock.show(id, 2)
            intent.removeExtra("paddock_session")   // rester ouvert ne le rejoue pas
        }
    }

    /** Les touches de volume passent d'abord par VolumeKeys. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        VolumeKeys.handle(event) || super.dispatchKeyEvent(event)

    override fun onResume() {
        super.onResume()
        Expiry.refresh()
        PressureAlert.setVisible(true)
        // Chaque retour dans l'appli relance la lecture des autorisations.
        AppPermissions.tick.intValue++
        SharedSync.appOpened()
        NearbySync.resumeAuto(this)
        Ctek.autoRead(this)
        RaceBoxImport.onAppResume()
        // Un échec de la vérification des mises à jour est ignoré.
        runCatching { AppUpdate.checkOnResume(this) }
    }

    override fun onStart() {
        super.onStart()
        BgGuard.onStart()
        IconMood.foreground = true
        // Heure à laquelle l'appli a été vue au premier plan.
        Prefs.sp.edit()
            .putLong("app_seen_at",
                System.currentTimeMillis()).apply()
    }

    override fun onStop() {
        BgGuard.onStop()
        IconMood.foreground = false
        // Pas pendant un changement de configuration.
        if (!isChangingConfigurations) {
            // refresh runs only on a real stop, not on a rotation. All of this runs before
            // super.onStop.
            IconMood.refresh(this)
        }
        super.onStop()
    }

    override fun onPause() {
        PressureAlert.setVisible(false)
        NearbySync.pauseAuto(this)
        // Le widget de l'accueil reprend l'état laissé ici.
        HomeWidgets.updateAll(this)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Lancée par un alias d'icône : on la nomme d'après l'alias, sinon
        // d'après le composant de l'intention.
        val alias = intent?.getStringExtra("ch.jalvodex.iconapp.ALIAS")
        // The alias extra is appended as-is to the package name.
        val openedFrom = alias?.let { "com.example.pitbox$it" }
            ?: intent?.component?.className
        // A failure while logging the launch never stops onCreate.
        runCatching {
            RunLog.i(
                "app",
                IconMood.openedBy(
                    openedFrom,
                    intent?.action,
                    intent?.categories?.contains(Intent.CATEGORY_LAUNCHER) == true,
                    ((intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0,
                    savedInstanceState != null,
                ),
            )
        }
        // Pas sur une recréation d'activité.
        if (savedInstanceState == null) {
            // Runs before intent routing, and only on a first creation, so a recreation never
            // replays the launch intent.
            Debrief.applyStartMode()
            openFromIntent(intent)
        }

        setContent {
            // Barres système accordées au thème clair ou sombre.
            val dark = isDark(Prefs.theme)
            // Runs after every successful recomposition, so the bar style follows each change of
            // dark.
            SideEffect {
                val style = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                else SystemBarStyle.light(
                    android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT,
                )
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            // Pendant un enregistrement : orientation verrouillée et écran
            // maintenu allumé.
            val recording = SessionStart.recording
            // Keyed on recording, so it runs again only when recording changes value.
            LaunchedEffect(recording) {
                // LOCKED keeps the current orientation, and UNSPECIFIED lets the system choose
                // again.
                requestedOrientation = if (recording) ActivityInfo.SCREEN_ORIENTATION_LOCKED
                    else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                if (recording) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            PitBoxTheme(Prefs.theme, Prefs.expert) { App() }
        }
    }
}
