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
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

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
            InvoiceShare.offer(this, file, openNext, intent.type)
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

/** The activity's content: the first-run wizard until it is done, then the shell with the hosts
 *  that show app-wide dialogs and overlays above it. */
@Composable
fun App() {
    // finish() in the wizard sets Prefs.wizardDone, which is state, so the shell follows.
    if (!Prefs.wizardDone) { SetupWizard {}; return }
    Box(Modifier.fillMaxSize()) {
        MainShell()
        PlayIntroScrim()
        GommeToast(watch = true)
    }
    UpdateNewsHost()
    PbxImportHost()
    StandReplyHost()
    DevNewHost()
}

/** The bar form of the play control (bar mode): handle, lap skips, play/pause and the scrubber,
 *  on the top or bottom edge of the page as [PlayMode.barTop] says. */
@Composable
private fun BoxScope.PlayBar() {
    val tr = LapCursor.trace.value ?: return
    if (!PlayMode.bar.value) return
    val top = PlayMode.barTop.value
    Column(
        Modifier.align(if (top) Alignment.TopCenter else Alignment.BottomCenter).fillMaxWidth()
            .clip(BarLook.shape(top)).background(BarLook.PANEL),
    ) {
        if (!top) BarHandle()
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BarSkip(false)
            BarPlay()
            BarSkip(true)
            ModernSlider(LapCursor.cursor.value ?: 0f, { LapCursor.cursor.value = it }, 0f, tr.length,
                LapCursor.RED, Modifier.weight(1f))
        }
        if (top) BarHandle()
    }
}

@Composable
fun MainShell() {
    val sid = Paddock.open.value
    // While a paddock session id is set, this screen replaces the whole shell. Clearing it returns
    // to the tabs with their saved state.
    if (sid != null) PaddockScreen(sid) { Paddock.open.value = null } else MainTabs()
}

@Composable
private fun MainTabs() {
    // rememberSaveable : l'onglet + le drill-down survivent à une rotation.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    var sub by rememberSaveable { mutableStateOf(Sub.NONE) }   // page réglages au-dessus
    // drill-down véhicule (Garage) et carnet de roulage (Journées)
    var carId by rememberSaveable { mutableStateOf<String?>(null) }
    var dayId by rememberSaveable { mutableStateOf<String?>(null) }
    // La vue ouverte au-dessus des onglets (drill-down Garage/Journée) : le retour système
    // la ferme au lieu de quitter l'app.
    val curCar = if (tab == Tab.GARAGE) carId else null
    val curDay = if (tab == Tab.DAYS) dayId else null
    // Drill-downs count only on their own tab, so a carId left open in Garage does not stop Back
    // from leaving the app while on Days. On Home with no page and nothing open, Back is not
    // intercepted.
    BackHandler(enabled = sub != Sub.NONE || tab != Tab.HOME || curCar != null || curDay != null) {
        when {
            // cd .. : drill-down véhicule/journée ouvert → on le FERME d'abord
            tab == Tab.GARAGE && carId != null -> carId = null
            tab == Tab.DAYS && dayId != null -> dayId = null
            // cd .. : sinon on remonte d'une page de réglages avec, enfin, l'accueil
            else -> sub = when (sub) {
                Sub.LOG, Sub.DIAG -> Sub.EXPERT                           // logs/diag → réglages expert
                Sub.NAS -> Sub.BACKUP                                     // NAS → sauvegarde
                Sub.EXPERT, Sub.BACKUP, Sub.FAQ, Sub.STATS, Sub.PERMS -> Sub.NONE        // → réglages principaux
                // Sub.NONE on any tab other than Home lands on Home. The returned NONE keeps sub
                // unchanged.
                Sub.NONE -> { tab = Tab.HOME; Sub.NONE }                  // réglages → accueil (cd ..)
            }
        }
    }
    // Widget home screen : tap chrono → Journées + session · tap ⏱ → Ma semaine · tap 🤖 →
    // discussion directe de la session. Consommé une fois.
    val link = WidgetLink.pending.value
    // The effect is keyed on the pending link. Clearing it to null at the end re-runs the effect
    // with null, which does nothing, so each link is handled once.
    LaunchedEffect(link) {
        if (link != null) {
            // The day is opened for every link kind. tempFor and chatFor only add the block or
            // chat to open inside it.
            tab = Tab.DAYS; sub = Sub.NONE; carId = null; dayId = link.second
            when (link.first) {
                "temp" -> WidgetLink.tempFor.value = link.second  // → bloc Ma semaine
                "claude" -> WidgetLink.chatFor.value = link.second // → discussion
            }
            WidgetLink.pending.value = null
        }
    }
    // Deep-link des astuces : ouvre la page ciblée, consommé une fois ; clé inconnue → accueil.
    val tipGo = GommeTips.go.value
    LaunchedEffect(tipGo) {
        if (tipGo != null) {
            carId = null; dayId = null
            when {
                tipGo.startsWith("set:") -> {
                    tab = Tab.SETTINGS; sub = Sub.NONE
                    // The fold is opened before goTo is set, so the target section is expanded
                    // when it is scrolled to.
                    val k = tipGo.removePrefix("set:"); Folds.set(k, true); Folds.goTo.value = k
                }
                tipGo.startsWith("faq:") -> {
                    // sujet précis → ouvre la FAQ déjà filtrée dessus
                    FaqNav.query.value = tipGo.removePrefix("faq:")
                    tab = Tab.SETTINGS; sub = Sub.FAQ
                }
                tipGo == "backup" -> { tab = Tab.SETTINGS; sub = Sub.BACKUP }
                tipGo == "days" -> { tab = Tab.DAYS; sub = Sub.NONE }
                tipGo == "stats" -> { tab = Tab.HOME; sub = Sub.STATS }
                // "dev" checks contributor status but "devfb" checks pairing. Without the required
                // one, both land on Home.
                tipGo == "dev" -> { tab = if (CircuitShare.contributor) Tab.DEV else Tab.HOME; sub = Sub.NONE }
                tipGo == "devfb" -> {   // onglet Dev ouvert direct sur le volet « retours »
                    tab = if (DevMode.paired.value) Tab.DEV else Tab.HOME; sub = Sub.NONE
                    DevMode.pane.value = "retours"
                }
                else -> { tab = Tab.HOME; sub = Sub.NONE }
            }
            GommeTips.go.value = null
        }
    }
    // Recherche globale (Accueil) → on ouvre le résultat : véhicule, ou journée (+ session du
    // carnet si le résultat en est une, que l'écran journée surligne).
    val found = SearchNav.go.value
    LaunchedEffect(found) {
        // On quitte une éventuelle page de réglages pour atterrir sur l'onglet de la fiche.
        if (found != null) {
            sub = Sub.NONE
            // A car result takes priority over a day result. The session highlight is only set for
            // day results.
            if (found.carId != null) { tab = Tab.GARAGE; dayId = null; carId = found.carId }
            else if (found.dayId != null) {
                tab = Tab.DAYS; carId = null; dayId = found.dayId
                if (found.sessionId != null) Debrief.pendingSession.value = found.sessionId
            }
            SearchNav.go.value = null
        }
    }
    // Import RaceBox → ouvre la journée importée
    RaceBoxImportDialog { id ->
        tab = Tab.DAYS; sub = Sub.NONE; dayId = id
    }
    AlfanoPickDialog()
    val debrief = Debrief.on
    val contrib = CircuitShare.contributor
    // In debrief mode the bar is a fixed list without Garage or Dash. DEV stays only for a
    // contributor or a paired device. DEBRIEF stays while debrief is on or when Level allows it.
    val tabs = (if (debrief) listOf(Tab.HOME, Tab.DAYS, Tab.DEBRIEF, Tab.SETTINGS, Tab.DEV) else Tab.entries).filter { it != Tab.DEV || contrib || DevMode.paired.value }.filter { it != Tab.DEBRIEF || debrief || Level.show("tab_debrief") }
    // Contributeur désactivé alors qu'on regardait l'onglet Dev → retour Accueil
    androidx.compose.runtime.LaunchedEffect(contrib, DevMode.paired.value) { if (!contrib && !DevMode.paired.value && tab == Tab.DEV) tab = Tab.HOME }
    // Basculement debrief ON → on atterrit sur l'Accueil debrief, on ferme le dashboard
    // et un éventuel drill-down Garage resté ouvert.
    androidx.compose.runtime.LaunchedEffect(debrief) {
        if (debrief) {
            // Garage is absent from the debrief tab list, so staying on it would leave no selected
            // item in the bar.
            if (tab == Tab.GARAGE) { tab = Tab.HOME; carId = null }
            Dash.open.value = false
            // Atterrissage debrief : auto-ouvre la dernière session (même flux que le tap),
            // une seule fois.
            if (!Debrief.autoOpened) {
                // The flag is set before opening, so the auto-open runs only once even if debrief
                // is toggled again. If there is no last session, nothing opens.
                Debrief.autoOpened = true
                Debrief.last()?.let { (d, sid) -> openSession(
                    { tab = it }, { sub = it }, { carId = it }, { dayId = it }, d, sid) }
            }
        }
    }
    // Ferme les pages expert si le mode expert est coupé (réversible).
    val expertOn = Prefs.expert
    androidx.compose.runtime.LaunchedEffect(expertOn) {
        // This only runs when expertOn changes. Expert pages opened while it is on stay reachable.
        if (!expertOn && (sub == Sub.EXPERT || sub == Sub.LOG || sub == Sub.DIAG)) sub = Sub.NONE
    }
    // The dashboard never shows in debrief mode, even if Dash.open is still true.
    if (Dash.open.value && !debrief) DashboardScreen(Dash.todayDay()) { Dash.open.value = false; RunLog.i("dash", "Dashboard fermé") }
    PressureAlertDialog()
    val wide = isWide()
    Scaffold(
        modifier = if (Debrief.on) Modifier.border(3.dp, DebriefColor) else Modifier,
        topBar = {
            Column { StatusBar { tab = Tab.SETTINGS; carId = null; dayId = null; sub = Sub.LOG }
                DebriefPill()
                NearbySyncStrip() }
        },
        bottomBar = {
            // Bande d'onglets du bas = TÉLÉPHONE uniquement. PC/tablette : chevalet vertical à GAUCHE (ci-dessous).
            if (!wide) NavigationBar {
                tabs.forEach { t ->
                    val selected = if (t == Tab.DEBRIEF) debrief else tab == t
                    NavigationBarItem(selected = selected,
                        label = { Text(stringResource(navLabel(t))) },
                        icon = { NavIcon(t) },
                        onClick = { navTo({ tab = it }, { sub = it }, { carId = it }, { dayId = it }, t)
                              // Pastille « mise à jour dispo » : le tap sur l'onglet agit AUSSI
                              // comme le tap sur le badge → sauter droit aux Réglages.
                              if (t == Tab.SETTINGS && AppUpdate.badge) AppUpdate.jump.intValue++ })
                }
            }
        }
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Corps : sur PC/tablette le chevalet occupe une bande VERTICALE à gauche de la page ;
        // sur téléphone le corps = la page seule (bande basse, déjà dans `pad`).
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            if (wide) {
                NavigationRail {
                    // Equal weights above and below centre the rail items vertically.
                    Spacer(Modifier.weight(1f))   // items centrés verticalement
                    tabs.forEach { t ->
                        val selected = if (t == Tab.DEBRIEF) debrief else tab == t
                        NavigationRailItem(selected = selected,
                            label = { Text(stringResource(navLabel(t))) },
                            icon = { NavIcon(t) },
                            onClick = {
                                navTo({ tab = it }, { sub = it }, { carId = it }, { dayId = it }, t)
                                if (t == Tab.SETTINGS && AppUpdate.badge) AppUpdate.jump.intValue++
                            })
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
            // Zone page. targetState = triple (tab, sub, vue ouverte) : l'AnimatedContent réagit
            // aussi aux changements de sous-état (réglages, drill-down), pas seulement à `tab`.
            AnimatedContent(
                targetState = Triple(tab, sub, curCar ?: curDay),
                modifier = Modifier.weight(1f).fillMaxSize(),
                transitionSpec = {
                    // Sens : glisse vers la gauche en avançant (onglet plus loin, page plus
                    // profonde, vue qui s'ouvre), vers la droite sinon.
                    val forward = targetState.first.ordinal > initialState.first.ordinal ||
                        targetState.second.ordinal > initialState.second.ordinal ||
                        (targetState.third != null && initialState.third == null)
                    val dir = if (forward) 1 else -1
                    (fadeIn(tween(250)) + slideInHorizontally(tween(300)) { w -> dir * w / 8 }) togetherWith
                        (fadeOut(tween(180)) + slideOutHorizontally(tween(250)) { w -> -dir * w / 8 })
                },
                label = "screens"
            ) { (t, s, c) ->
            // Page centrée, plafonnée à 900 dp sur écran large ; la fiche journée ouverte
            // garde toute la largeur.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Box(
                    Modifier.fillMaxSize().then(
                        if (wide && !(t == Tab.DAYS && c != null)) Modifier.widthIn(max = 900.dp) else Modifier),
                    contentAlignment = Alignment.TopStart) {
            when (t) {
                Tab.GARAGE -> if (c == null) GarageScreen { carId = it } else CarScreen(c) { carId = null }
                Tab.DAYS -> if (c == null) DaysScreen { dayId = it } else DayScreen(c) { dayId = null }
                // navTo never sets DASH or DEBRIEF as the tab, so these branches stay empty.
                Tab.DASH -> {}        // ouvre le dashboard plein écran (géré plus haut), pas de page séparée
                Tab.DEBRIEF -> {}     // bascule le mode debrief (géré au clic), pas de page séparée
                Tab.HOME -> if (s == Sub.STATS) StatsScreen { sub = Sub.NONE }
                    else if (debrief) DebriefHome(
                        { d, sid -> openSession({ tab = it }, { sub = it }, { carId = it }, { dayId = it }, d, sid) },
                        { dayId = it; tab = Tab.DAYS })   // ★ → ouvre la fiche Journées
                    else HomeScreen({ dayId = it; tab = Tab.DAYS }, { sub = Sub.STATS })
                Tab.DEV -> DevTabScreen()   // hub Dev contributeur
                Tab.SETTINGS -> when (s) {
                    Sub.EXPERT -> ExpertScreen({ sub = Sub.NONE }, { sub = Sub.LOG }, { sub = Sub.DIAG })
                    Sub.BACKUP -> BackupScreen({ sub = Sub.NONE }, { sub = Sub.NAS })
                    Sub.NAS -> NasScreen { sub = Sub.BACKUP }   // → retour : on revient aux réglages de sauvegarde
                    Sub.LOG -> LogScreen { sub = Sub.EXPERT }
                    // STATS is a Home page. If it is reached on the Settings tab, the main
                    // settings page is shown.
                    Sub.STATS -> SettingsScreen({ sub = Sub.EXPERT }, { sub = Sub.BACKUP }, { sub = Sub.FAQ }, { sub = Sub.PERMS })
                    Sub.FAQ -> FaqScreen { sub = Sub.NONE }
                    Sub.PERMS -> PermissionsScreen { sub = Sub.NONE }
                    Sub.DIAG -> DiagScreen { sub = Sub.EXPERT }   // ← retour → réglages expert
                    Sub.NONE -> SettingsScreen({ sub = Sub.EXPERT }, { sub = Sub.BACKUP }, { sub = Sub.FAQ }, { sub = Sub.PERMS })
                }
            }
                }
            }
            }
        }
        // Bandeau GoPro en haut, sous la barre d'état.
        GoProCopyBar(Modifier.align(Alignment.TopCenter).statusBarsPadding())
        // Play control of the lap shown (LapCursor): the round button, or the bar in bar mode.
        PlayButton()
        PlayBar()
        }
    }
}

/** Aiguille un onglet avec ses effets de bord (reset des vues empilées). DASH ouvre le
 *  dashboard sans changer d'onglet ; DEBRIEF bascule le mode debrief et revient à l'accueil. */
private fun navTo(setTab: (Tab) -> Unit, setSub: (Sub) -> Unit, setCar: (String?) -> Unit,
                  setDay: (String?) -> Unit, t: Tab) = when (t) {
    // DASH leaves tab, sub and drill-downs untouched and only opens the overlay.
    Tab.DASH -> { Dash.fromMenu = true; Dash.open.value = true }
    // DEBRIEF toggles the mode in both directions and always resets to Home with nothing open.
    Tab.DEBRIEF -> { Debrief.on = !Debrief.on; setTab(Tab.HOME); setSub(Sub.NONE); setCar(null); setDay(null) }
    else -> { setTab(t); setSub(Sub.NONE); setCar(null); setDay(null) }
}

/** Ouvre une session précise : onglet Journées + journée + session à surligner
 *  (Debrief.pendingSession). */
private fun openSession(setTab: (Tab) -> Unit, setSub: (Sub) -> Unit, setCar: (String?) -> Unit,
                        setDay: (String?) -> Unit, d: String, sid: String) {
    setTab(Tab.DAYS); setSub(Sub.NONE); setCar(null); setDay(d); Debrief.pendingSession.value = sid
}

/**
 * The DEV tab shows the contributor label unless the role is "dev" or the device is paired.
 */
private fun navLabel(t: Tab): Int = if (t == Tab.DEV && CircuitShare.role != "dev" && !DevMode.paired.value) R.string.nav_contrib else t.label

@Composable private fun NavIcon(t: Tab) {
    // The count badge appears only for role "dev" with at least one item to do. The count is
    // repeated in the icon description.
    if (t == Tab.DEV && CircuitShare.todo.intValue > 0 && CircuitShare.role == "dev")
        BadgedBox(badge = { Badge { Text("${CircuitShare.todo.intValue}") } }) { Icon(painterResource(t.icon), stringResource(R.string.cs_todo_n, CircuitShare.todo.intValue)) }
    else if (t == Tab.SETTINGS && AppUpdate.badge)
        // Pastille « mise à jour dispo » : pas de compteur, juste le point.
        BadgedBox(badge = { Badge() }) { Icon(painterResource(t.icon), stringResource(R.string.upd_badge)) }
    else Icon(painterResource(t.icon), null)
}
