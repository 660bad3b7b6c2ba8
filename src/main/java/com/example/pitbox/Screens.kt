/*
 * Draws the app's screens and several private cards, reading records from Repo while composing and
 * writing each edit straight back through Repo's save and delete calls. Most saves re-read the
 * current record by id and copy it, so a change lands on what is stored rather than on the copy
 * captured when the screen was drawn, and nothing is saved once the record is gone. Car specs and
 * session setups are copied into a snapshot map that a coroutine watches and writes back. Requests
 * from other parts of the app arrive through shared holders (WidgetLink, Debrief, AppUpdate,
 * Paddock); a screen acts on a request only when it is addressed to that screen, then clears it.
 * Cards sit in Fold blocks under string keys, the same keys that Folds.set and Folds.goTo take.
 */
package com.example.pitbox

import android.app.DatePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.ui.SetupCards
import ch.quavivia.nassync.ui.SyncCards
import java.time.LocalDate
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The app's screens: Home, Garage, Car, Days, Day, Settings, Expert, NAS and Paddock, built from
// the cards. The blocks that capture nothing are in ComposableSingletonsScreens.

/** Home: tool buttons (search, fold all, nearby exchange), banners, quick start, RaceBox import,
 *  the background exchange's stop, the latest day and the statistics. */
@Composable
fun HomeScreen(onOpenDay: (String) -> Unit, onStats: () -> Unit) = ScreenColumn {
    // Kept for the stop button, which needs a Context to stop the background exchange.
    val ctx = LocalContext.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ScreenTitle(stringResource(R.string.nav_home))
        Spacer(Modifier.weight(1f))
        SearchButton()
        FoldAllButton()
        SyncButton()
    }
    AppUpdateBanner()
    ExpiryBanner()
    // Quick start: no planned day (empty dayId).
    var start by remember { mutableStateOf(false) }
    // Sets a flag rather than starting anything; the session dialog below is composed only while
    // the flag is true.
    Button(
        onClick = { start = true },
        modifier = Modifier.fillMaxWidth().height(64.dp),
        content = ComposableSingletonsScreens.quickStartButtonLabel,
    )
    // The dialog's dismiss callback clears the flag, which removes the dialog from composition.
    if (start) SessionStartDialog("") { start = false }
    // The nearby exchange running in the background can be stopped from here.
    if (NearbyBg.running.value) PCard {
        HintText(stringResource(R.string.nsbg_running))
        OutlinedButton(onClick = { NearbyBg.stopByUser(ctx) },
            content = ComposableSingletonsScreens.stopButtonLabel)
    }
    PCard(content = ComposableSingletonsScreens.raceBoxHomeCardContent)
    // Dates are compared as text. ISO strings such as those the date picker stores compare in date
    // order, and a blank date sorts below any of them, so a dated day beats an undated one. With
    // no days at all, no card is drawn.
    Repo.data.days.maxByOrNull { it.date }?.let { d -> DayCard(d) { onOpenDay(d.id) } }
    PSecondaryButton(stringResource(R.string.stats_open), onStats, Modifier.fillMaxWidth())
}

/** A day as one card: track, date and car; a tap opens it. */
@Composable
fun DayCard(day: TrackDay, onClick: () -> Unit) {
    // The whole card is the tap target.
    PCard(Modifier.clickable(onClick = onClick)) {
        Text(day.track.ifBlank { stringResource(R.string.day_no_track) },
            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Null when the day has no car or its car no longer exists; a car with a blank name gets
        // the unnamed label instead.
        val car = Repo.car(day.carId)?.name?.ifBlank { stringResource(R.string.car_unnamed) }
        // listOfNotNull drops a blank date and a missing car before joining. With both present the
        // line reads "date · car"; with one, only that part shows; with neither, the hint is
        // empty.
        HintText(listOfNotNull(day.date.takeIf { it.isNotBlank() }?.prettyDate(FormatStyle.MEDIUM), car)
            .joinToString(" · "))
    }
}

/** Garage: the cars (with search) and the driver's name. */
@Composable
fun GarageScreen(onOpen: (String) -> Unit) = ScreenColumn {
    ScreenTitle(stringResource(R.string.nav_garage))
    // rememberSaveable keeps the query when the screen is recreated, for example on rotation.
    var q by rememberSaveable { mutableStateOf("") }
    GarageSearch(q) { q = it }
    var adding by remember { mutableStateOf(false) }
    PButton(stringResource(R.string.garage_add), { adding = true }, Modifier.fillMaxWidth())
    // Confirming saves a new car with a trimmed name, closes the dialog and logs the addition.
    if (adding) CarNameDialog(R.string.garage_add, { adding = false }) { name ->
        Repo.saveCar(Car(name = name.trim())); adding = false
        RunLog.i("garage", "Voiture ajoutée au garage")
    }
    // The query and each car's name plus model go through the same Search.norm, so both sides are
    // compared in one form. Joining name and model with a space lets a query match either field or
    // run across both. A query that normalizes to empty shows every car.
    val w = Search.norm(q.trim())
    Repo.data.cars.filter { w.isEmpty() || Search.norm(it.name + " " + it.model).contains(w) }.forEach { c ->
        PCard(Modifier.clickable { onOpen(c.id) }) {
            Text(c.name.ifBlank { stringResource(R.string.car_unnamed) },
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (c.model.isNotBlank()) HintText(c.model)
        }
    }
    Fold("garage_driver", stringResource(R.string.stats_driver)) {
        PCard {
            // Seeded from Prefs once. Every keystroke is written to Prefs.driverName at once, so
            // there is no save button.
            var name by remember { mutableStateOf(Prefs.driverName) }
            OutlinedTextField(name, { name = it; Prefs.driverName = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.stats_driver)) }, singleLine = true)
        }
    }
}

/** A car's page: its cards under the car_* keys. */
@Composable
fun CarScreen(id: String, onBack: () -> Unit) {
    // Null when the car was deleted. The header is still drawn, with the unnamed label, and the
    // early return below skips the cards.
    val car = Repo.car(id)
    Column(Modifier.fillMaxSize()) {
        ScreenHeaderAction(car?.name?.ifBlank { null } ?: stringResource(R.string.car_unnamed), onBack) {
            Row { FoldAllButton(); EditCardsButton("car") }
        }
        if (car == null) return@Column
        // The specs card edits this map; each change is written back to the car.
        val specs = remember(id) { mutableStateMapOf<String, String>().apply { putAll(car.specs) } }
        // The collector is cancelled and restarted when the id changes or the screen leaves
        // composition.
        LaunchedEffect(id) {
            // snapshotFlow first emits the map as it stands. drop(1) skips that emission, so
            // opening the page does not save specs that have not changed. Each later emission
            // re-reads the car and saves a copy with the new specs; if the car is gone, nothing is
            // written.
            snapshotFlow { specs.toMap() }.drop(1).collect { m ->
                Repo.car(id)?.let { Repo.saveCar(it.copy(specs = m)) }
            }
        }
        ScreenColumn {
            EditCardsBanner("car")
            // The cards are laid out under the "car" key, passing whether the screen is wide.
            OrderedCards("car", isWide()) {
                Fold("car_info", stringResource(R.string.car_info)) { CarInfoCard(car, onBack) }
                Fold("car_specs", stringResource(R.string.specs_title)) { CarSpecsCard(specs) }
                Fold("car_tyres", stringResource(R.string.tyres_title)) { TyreSetsCard(id) }
                // The costs card exists only when Level.costs is true.
                if (Level.costs) Fold("car_costs", stringResource(R.string.cost_title)) { CarCostsCard(id) }
                Fold("car_stats", stringResource(R.string.cs_title)) { CarStatsCard(id) }
                Fold("car_book", stringResource(R.string.setup_book)) { SetupBookCard(id) }
                Fold("car_media", stringResource(R.string.gal_title)) { CarMediaCard(id) }
                Fold("car_ctek", stringResource(R.string.ctek_title)) { CtekCard(id) }
                // This card is not wrapped in a Fold, so it cannot be folded.
                CarCurveCard(id)
            }
        }
    }
}

/** A car's name, year, weight and notes, saved together (never a blank name), and its deletion. */
@Composable
private fun CarInfoCard(car: Car, onDeleted: () -> Unit) = PCard {
    // All four fields are local drafts keyed on car.id, so a different car starts from its own
    // values. Nothing is stored until Save is pressed.
    var name by remember(car.id) { mutableStateOf(car.name) }
    var year by remember(car.id) { mutableStateOf(car.year) }
    var weight by remember(car.id) { mutableStateOf(car.weightKg) }
    var notes by remember(car.id) { mutableStateOf(car.notes) }
    // Input is cut to 60 characters, so a longer paste is truncated.
    OutlinedTextField(name, { name = it.take(60) }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(stringResource(R.string.car_name)) }, placeholder = { Text(stringResource(R.string.car_name_hint)) })
    NumField(year, { year = it }, stringResource(R.string.car_year), Modifier.fillMaxWidth())
    OutlinedTextField(weight, { weight = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(stringResource(R.string.car_weight)) }, placeholder = { Text(stringResource(R.string.car_weight_hint)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), minLines = 2,
        label = { Text(stringResource(R.string.common_notes)) })
    ButtonRow {
        PButton(stringResource(R.string.common_save), {
            // Re-reads the stored car and saves trimmed name, year and weight; notes keep their
            // whitespace. Fields edited elsewhere in the meantime are not overwritten. If the car
            // was deleted, nothing is saved.
            Repo.car(car.id)?.let { Repo.saveCar(it.copy(name = name.trim(), year = year.trim(), weightKg = weight.trim(), notes = notes)) }
        }, enabled = name.isNotBlank())
        DeleteButton(stringResource(R.string.common_delete), stringResource(R.string.car_delete_confirm)) {
            // After the delete, onDeleted leaves the page, because there is no longer a car to
            // show.
            Repo.deleteCar(car.id); RunLog.i("garage", "Voiture supprimée du garage"); onDeleted()
        }
    }
}

/** A delete button that asks [confirm] first. */
@Composable
internal fun DeleteButton(label: String, confirm: String, onDelete: () -> Unit) {
    // The confirmation dialog is shown only while this flag is true; dismissing it clears the
    // flag.
    var asking by remember { mutableStateOf(false) }
    PSecondaryButton(label, { asking = true })
    if (asking) ConfirmDialog(confirm, { asking = false }, onConfirm = onDelete)
}

/** Days: one card per day, newest first, and the .pbx import. */
@Composable
fun DaysScreen(onOpen: (String) -> Unit) = ScreenColumn {
    ScreenTitle(stringResource(R.string.nav_days))
    // The id returned by newTrackDay is the one opened, so the new day exists before its page is
    // drawn.
    PButton(stringResource(R.string.day_new), { onOpen(newTrackDay()) }, Modifier.fillMaxWidth())
    // Newest first, using the same text comparison on dates as the home screen, so undated days
    // come last.
    val days = Repo.data.days.sortedByDescending { it.date }
    if (days.isEmpty()) HintText(stringResource(R.string.days_empty))
    days.forEach { d -> DayCard(d) { onOpen(d.id) } }
    // The .pbx import card is gated by the "f_pbx" level switch.
    if (Level.show("f_pbx")) PbxDaysCard()
}

/** A day's log: its cards (day_*), the list of sessions and the cards of the open session (s_*). */
@Composable
fun DayScreen(id: String, onBack: () -> Unit) {
    // Null when the day was deleted. The header still renders and the cards are skipped.
    val day = Repo.day(id)
    // The day's chat: opened from its card, or directly by the widget.
    var chat by remember(id) { mutableStateOf(false) }
    // The first question handed to the chat. It stays null when the chat is opened from the
    // widget.
    var ask by remember(id) { mutableStateOf<String?>(null) }
    val chatFor = WidgetLink.chatFor.value
    // Keyed on chatFor, so the effect runs again each time the widget sets a day. A request for
    // another day is left untouched. A matching request opens the chat and is cleared, so it fires
    // only once.
    LaunchedEffect(chatFor) {
        if (chatFor == id) { ask = null; chat = true; WidgetLink.chatFor.value = null }
    }
    // The widget's week link: opens and shows the track temperature.
    val tempFor = WidgetLink.tempFor.value
    LaunchedEffect(tempFor) {
        // Unfolds the track temperature card, points Folds.goTo at it, then clears the request so
        // it is not repeated.
        if (tempFor == id) { Folds.set("day_tt", true); Folds.goTo.value = "day_tt"; WidgetLink.tempFor.value = null }
    }
    // Session to open (search, debrief, the day's records).
    var open by rememberSaveable(id) { mutableStateOf<String?>(null) }
    val pending = Debrief.pendingSession.value
    LaunchedEffect(pending) {
        // Only a pending session that belongs to this day is taken and cleared; one for another
        // day stays pending.
        if (pending != null && Repo.session(pending)?.dayId == id) { open = pending; Debrief.pendingSession.value = null }
    }
    // While the chat is open it replaces the whole screen. Because of the early return, the share
    // and .pbx states below leave composition and start again as false and null when the chat
    // closes.
    if (chat) { ClaudeChatScreen(id, { chat = false }, ask); return }
    var share by remember(id) { mutableStateOf(false) }
    var pbx by remember(id) { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeaderAction(day?.track?.ifBlank { null } ?: stringResource(R.string.day_no_track), onBack) {
            Row {
                // The share icon needs an existing day and the "day_share" level switch.
                if (day != null && Level.show("day_share")) IconButton(onClick = { share = true }) {
                    Icon(Icons.Default.Share, stringResource(R.string.share_day))
                }
                FoldAllButton(); EditCardsButton("day")
            }
        }
        if (day == null) return@Column
        // Read on each composition and shared by the sessions list and the open-session lookup
        // below.
        val sessions = Repo.sessionsOf(id)
        ScreenColumn {
            EditCardsBanner("day")
            OrderedCards("day", isWide()) {
                Fold("day_general", stringResource(R.string.day_general)) { DayGeneralCard(day, onBack) }
                Fold("day_startcold", stringResource(R.string.cards_startcold)) { StartColdCard(day) }
                Fold("day_fuel", stringResource(R.string.day_fuel)) { DayFuelCard(day) }
                Fold("day_notes", stringResource(R.string.common_notes)) { DayNotesCard(day) }
                Fold("day_capture", stringResource(R.string.cap_title)) { CaptureCard(id) }
                // The empty lambda passes no action for the card's callback.
                Fold("day_tt", stringResource(R.string.tt_title)) { TrackTempCard(day) {} }
                Fold("day_weather", stringResource(R.string.weather_title)) { DayWeatherCard(day) }
                Fold("day_prep", stringResource(R.string.prep_title)) { PrepCard(day) }
                Fold("day_plan", stringResource(R.string.plan_title)) { PlanCard(day) }
                Fold("day_rem", stringResource(R.string.rem_title)) { RemindersCard(day.circuitId) }
                Fold("day_torque", stringResource(R.string.cards_torque)) { WheelTorqueReminder(id) }
                Fold("day_photos", stringResource(R.string.ph_title)) { PhotosCard(id, day.photos) }
                // A record picked in this card opens its session below, through the same open
                // state the list uses.
                Fold("day_bestof", stringResource(R.string.bo_title)) { BestOfCard(id) { open = it } }
                Fold("day_advice", stringResource(R.string.adv_day_title)) { DayAdviceCard(day) }
                // Costs appear only when Level.costs is true. The card pairs the day's expenses
                // with the cost per lap for the day's cost.
                if (Level.costs) Fold("day_costs", stringResource(R.string.day_cost)) {
                    PCard { DayExpenses(id); CostPerLap(id, day.cost) }
                }
                if (Level.claude) Fold("day_claude", stringResource(R.string.cl_chat_title)) {
                    // The chat card hands over the question and opens the chat, which then
                    // replaces the screen.
                    ClaudeDayCard { a -> ask = a; chat = true }
                }
                Fold("day_sessions", stringResource(R.string.day_sessions)) {
                    PCard {
                        if (sessions.isEmpty()) HintText(stringResource(R.string.sessions_empty))
                        sessions.forEach { s ->
                            Row(
                                Modifier.fillMaxWidth().clickable { open = if (open == s.id) null else s.id },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The open session is shown bold in the primary colour. A session
                                // without a best lap shows no time.
                                Text(stringResource(R.string.session_title, s.number), Modifier.weight(1f),
                                    fontWeight = if (open == s.id) FontWeight.Bold else FontWeight.Normal,
                                    color = if (open == s.id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                                s.bestLap?.let { Text(Units.lap(it)) }
                            }
                        }
                    }
                }
            }
            // The open session's cards come after the ordered day cards. If the open id matches no
            // session, for example after a delete, nothing is drawn.
            sessions.firstOrNull { it.id == open }?.let { SessionCards(it) }
        }
    }
    val ctx = LocalContext.current
    if (share) DayShareChoice({ share = false }) { mode ->
        share = false
        // "text" shares straight away. Any other mode is kept in pbx, which opens the .pbx dialog
        // with that mode.
        if (mode == "text") DayShare.share(ctx, id) else pbx = mode
    }
    // Dismissing the dialog clears the mode, which closes it.
    pbx?.let { mode -> PbxDialog(id, mode) { pbx = null } }
}

/** The day's track, circuit, date and car, each saved at once; and its deletion, kept in the trash first. */
@Composable
private fun DayGeneralCard(day: TrackDay, onDeleted: () -> Unit) = PCard {
    val ctx = LocalContext.current
    // Every field change goes through this helper. It re-reads the stored day, applies the change
    // and saves the result, or does nothing if the day is gone.
    fun save(change: (TrackDay) -> TrackDay) = Repo.day(day.id)?.let { Repo.saveDay(change(it)) }
    // A local copy so typing shows at once, even though every keystroke is also saved.
    var track by remember(day.id) { mutableStateOf(day.track) }
    var picking by remember { mutableStateOf(false) }
    OutlinedTextField(track, { track = it; save { d -> d.copy(track = it) } }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(stringResource(R.string.day_track)) }, placeholder = { Text(stringResource(R.string.day_track_hint)) })
    DayOrganizerField(day)
    PSecondaryButton(stringResource(R.string.day_pick_circuit), { picking = true }, Modifier.fillMaxWidth())
    // Picking a circuit updates the local track text too, so the field shows the new name. The
    // name, circuit id, country and coordinates are then saved in one change.
    if (picking) CircuitPicker(day.country, { picking = false }) { c ->
        picking = false; track = c.name
        save { it.copy(track = c.name, circuitId = c.id, country = c.country, lat = c.lat, lon = c.lon) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank date shows as a dash.
        BodyText(day.date.ifBlank { null }?.prettyDate(FormatStyle.MEDIUM) ?: "–")
        Spacer(Modifier.weight(1f))
        PSecondaryButton(stringResource(R.string.day_change_date), {
            // The picker opens on the stored date, or on today when the date is blank or does not
            // parse.
            val d = runCatching { LocalDate.parse(day.date) }.getOrElse { LocalDate.now() }
            // The platform picker counts months from 0, hence monthValue - 1 going in and m + 1
            // coming out. Picking March gives m = 2, stored as LocalDate.of(y, 3, dd).toString(),
            // the ISO form that LocalDate.parse above reads back.
            DatePickerDialog(ctx, { _, y, m, dd -> save { it.copy(date = LocalDate.of(y, m + 1, dd).toString()) } },
                d.year, d.monthValue - 1, d.dayOfMonth).show()
        })
    }
    CardTitle(stringResource(R.string.day_car))
    if (day.carId.isEmpty()) HintText(stringResource(R.string.day_no_car))
    // The chosen car id is saved immediately.
    CarPicker(day.carId) { id -> save { it.copy(carId = id) } }
    DeleteButton(stringResource(R.string.day_delete), stringResource(R.string.day_delete_confirm)) {
        // The trash copy is made before the delete, while the day still exists in Repo. onDeleted
        // then leaves the page.
        Trash.keepDay(ctx, day.id); Repo.deleteDay(day.id); onDeleted()
    }
}

/** The cards of the session open in the day's log. */
@Composable
private fun SessionCards(s: TrackSession) {
    val ctx = LocalContext.current
    GroupTitle(stringResource(R.string.session_title, s.number))
    // The setup card edits this map; each change is written back to the session.
    val setup = remember(s.id) { mutableStateMapOf<String, String>().apply { putAll(s.setup) } }
    LaunchedEffect(s.id) {
        // drop(1) skips the first emission of the unchanged setup. Each later change re-reads the
        // session and saves it with the new setup.
        snapshotFlow { setup.toMap() }.drop(1).collect { m ->
            Repo.session(s.id)?.let { Repo.saveSession(it.copy(setup = m)) }
        }
    }
    // The three parts of the video card share one state.
    val ui = remember(s.id) { VideoUi() }
    Fold("s_general", stringResource(R.string.day_general)) { SessionGeneralCard(s) }
    Fold("s_laps", stringResource(R.string.session_laps)) { SessionLapsCard(s) }
    Fold("s_video", stringResource(R.string.vid_t_import)) { VideoCard(s, "import", ui) }
    Fold("s_vedit", stringResource(R.string.vid_t_edit)) { VideoCard(s, "edit", ui) }
    Fold("s_vexp", stringResource(R.string.vid_t_export)) { VideoCard(s, "export", ui) }
    Fold("s_setup", stringResource(R.string.setup_title)) { SetupCard(s, setup) }
    Fold("s_adv", stringResource(R.string.adv_title)) { SessionAdviceCard(s) }
    // The car is found through the session's day. The card gets null when either the day or the
    // car is missing.
    Fold("s_sym", stringResource(R.string.sym_title)) { SymptomsCard(Repo.day(s.dayId)?.let { Repo.car(it.carId) }) }
    Fold("s_weather", stringResource(R.string.wx_title)) { PCard { SessionWxEditor(s) } }
    Fold("s_press", stringResource(R.string.debrief_tyres)) { DebriefTyresCard(s) }
    Fold("s_pyro", stringResource(R.string.session_pyro)) { PyroCard(s) }
    Fold("s_tnotes", stringResource(R.string.session_tyre_notes)) { TyreNotesCard(s) }
    Fold("s_notes", stringResource(R.string.common_notes)) { SessionNotesCard(s) }
    Fold("s_marks", stringResource(R.string.mark_title)) { BookmarksCard(s) }
    Fold("s_obd", stringResource(R.string.obd_s_title)) { ObdSessionCard(s) }
    HeartRateLine(s.id)
    SensorsCard(s)
    PerfCard(s)
    // Circuit corners: per-lap traces read from the session's telemetry.
    if (s.telemetry.isNotBlank()) {
        // Starts as null, so no corners card shows while loading. The load runs again when the
        // session or its telemetry file name changes.
        val laps by produceState<Pair<Telemetry, Map<Int, LapTrace>>?>(null, s.id, s.telemetry) {
            value = withContext(Dispatchers.IO) {
                // The file is read off the main thread. If it cannot be loaded, the result stays
                // null and no card is drawn.
                val t = TelemetryStore.loadFile(ctx, s.telemetry)?.data ?: return@withContext null
                // Traces are built for each distinct lap number above 0, so lap 0 and negative
                // numbers are left out.
                t to RaceAnalysis.traces(t, t.lap.distinct().filter { it > 0 })
            }
        }
        laps?.let { (t, traces) ->
            traces.values.minByOrNull { it.duration }?.let { a ->
                PCard {
                    CardTitle(stringResource(R.string.cc_title))
                    CircuitCornersSection(s, t, a, traces)
                }
            }
        }
    }
    DeleteButton(stringResource(R.string.session_delete), stringResource(R.string.session_delete_confirm)) {
        // As with days, the session is copied to the trash before it is deleted.
        Trash.keepSession(ctx, s.id); Repo.deleteSession(s.id)
    }
}

/** Settings, in the order of [SettingsIndex]. */
@Composable
fun SettingsScreen(onExpert: () -> Unit, onBackup: () -> Unit, onFaq: () -> Unit, onPerms: () -> Unit) = ScreenColumn {
    val ctx = LocalContext.current
    // An update jump lands on the update section, which sits in the other settings.
    val jump = AppUpdate.jump.intValue
    // The effect reruns whenever the counter changes, and any value above 0 unfolds "set_other",
    // where the update settings live.
    LaunchedEffect(jump) { if (jump > 0) Folds.set("set_other", true) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ScreenTitle(stringResource(R.string.nav_settings))
        Spacer(Modifier.weight(1f))
        SettingsSearchButton()
    }
    Fold("set_lang", stringResource(R.string.set_language)) {
        PCard {
            // The empty tag means automatic language; it is listed first.
            val langs = listOf("" to stringResource(R.string.lang_auto)) + AppLocale.supported.map { it to langName(it) }
            // Only a real change is stored and logged. Tapping the current language does nothing
            // and does not recreate the activity.
            ChoiceRow(langs, Prefs.lang) { v ->
                if (v != Prefs.lang) {
                    Prefs.lang = v
                    // An empty tag is logged as "auto".
                    RunLog.i("reglages", "Langue : ${v.ifEmpty { "auto" }}")
                    // Recreating the activity applies the new locale.
                    ctx.findActivity()?.recreate()
                }
            }
            ThemeChoice()
        }
    }
    Fold("set_units", stringResource(R.string.set_units), content = ComposableSingletonsScreens.unitsCard)
    Fold("set_level", stringResource(R.string.lvl_title), content = ComposableSingletonsScreens.levelCardItem)
    Fold("set_devices", stringResource(R.string.dev_title)) { PCard { DevicesSection(onPerms, header = false) } }
    // At NAS level the card opens the backup screen through onBackup. Otherwise the rookie card
    // lets the user choose only where to back up.
    if (Level.nas) Fold("set_nas", stringResource(R.string.set_nas)) {
        PCard { PButton(stringResource(R.string.set_nas_edit), onBackup, Modifier.fillMaxWidth()) }
    } else Fold("set_nas_simple", stringResource(R.string.set_nas), content = ComposableSingletonsScreens.rookieBackupCardItem)
    // Any change to the sync conditions notifies Nas.host through settingsChanged.
    Fold("set_sync", stringResource(R.string.set_sync)) { PCard { SyncConditions { Nas.host.settingsChanged() } } }
    Fold("set_vsync", stringResource(R.string.vs_title)) { VideoSyncCard() }
    Fold("set_debrief", stringResource(R.string.debrief_title), content = ComposableSingletonsScreens.debriefCardItem)
    Fold("set_play", stringResource(R.string.l409_title), content = ComposableSingletonsScreens.playButtonCardItem)
    Fold("set_nearby", stringResource(R.string.ns_title), content = ComposableSingletonsScreens.nearbySyncCardItem)
    Fold("set_orphans", stringResource(R.string.orph_title), content = ComposableSingletonsScreens.orphansCardItem)
    Fold("set_hud", stringResource(R.string.hud_settings_title), content = ComposableSingletonsScreens.hudSettingsCardItem)
    Fold("set_dash", stringResource(R.string.dashb_title), content = ComposableSingletonsScreens.dashboardCardItem)
    Fold("set_perms", stringResource(R.string.perms_title)) { PermissionsSummary(onPerms) }
    Fold("set_faq", stringResource(R.string.faq_title)) {
        PCard { PButton(stringResource(R.string.faq_title), onFaq, Modifier.fillMaxWidth()) }
    }
    Fold("set_other", stringResource(R.string.set_other)) {
        PCard {
            PCard(content = ComposableSingletonsScreens.replayWizardCardContent)
            FeedbackCard()
            PCard { StandSettings() }
            PCard { AppUpdateSettings() }
            EcoCard()
            IconMoodCard()
            VoiceCoachCard()
            KairosCard()
            if (Level.claudeSetup) ClaudeCard()
            DevModeCard()
            // The expert switch needs a level that Level.expertAllowed accepts, and the button to
            // open the expert screen shows only while the switch is on.
            if (Level.expertAllowed(Prefs.level)) PCard {
                SwitchRow(stringResource(R.string.set_expert), Prefs.expert, { Prefs.expert = it },
                    stringResource(R.string.set_expert_hint))
                if (Prefs.expert) PSecondaryButton(stringResource(R.string.set_expert), onExpert, Modifier.fillMaxWidth())
            }
        }
    }
}

/** The launcher icon that follows Gomme's mood: the switch, then « change now » and « back to the usual icon ». */
@Composable
private fun IconMoodCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The switch state is seeded from Prefs when the card is first composed.
    var on by remember { mutableStateOf(Prefs.iconMoodOn) }
    // These hold result texts set by the buttons' coroutines; an empty text hides its hint.
    val iconLine = remember { mutableStateOf("") }
    val restoreLine = remember { mutableStateOf("") }
    // Resolved during composition, because the coroutines launched below cannot call
    // stringResource.
    val noChange = stringResource(R.string.icon_no_change)
    val restoreDone = stringResource(R.string.icon_restore_done)
    PCard {
        SwitchRow(stringResource(R.string.icon_mood), on, {
            // Turning the switch on schedules mood icon changes; turning it off resets the icon.
            on = it; Prefs.iconMoodOn = it; if (it) IconMood.schedule(ctx) else IconMood.reset(ctx)
        }, stringResource(R.string.icon_mood_hint))
        PSecondaryButton(stringResource(R.string.icon_change_now), {
            // Runs in the card's scope, so it is cancelled if the card leaves composition.
            scope.launch { refreshIconLine(ctx, noChange, iconLine) }
        }, Modifier.fillMaxWidth())
        if (iconLine.value.isNotEmpty()) HintText(iconLine.value)
        PSecondaryButton(stringResource(R.string.icon_restore), {
            // After the restore, the switch is re-read from Prefs so it matches whatever the
            // preference holds.
            scope.launch { refreshRestoreLine(ctx, restoreDone, restoreLine); on = Prefs.iconMoodOn }
        }, Modifier.fillMaxWidth())
        if (restoreLine.value.isNotEmpty()) HintText(restoreLine.value)
    }
}

/** The driving level (settings). */
@Composable
fun LevelCard() = PCard(content = ComposableSingletonsScreens.levelCardContent)

/** Backup at rookie level: only the choice of where to back up, without the state cards. */
@Composable
fun RookieBackupCard() = PCard { SetupCards(PitBoxHost) }

/** Expert settings: versions, errors, reset, log and diagnostics. */
@Composable
fun ExpertScreen(onBack: () -> Unit, onLog: () -> Unit, onDiag: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(stringResource(R.string.set_expert), onBack)
        ScreenColumn {
            PCard(content = ComposableSingletonsScreens.versionsCardContent)
            PCard(content = ComposableSingletonsScreens.errorsCardContent)
            PCard {
                CardTitle(stringResource(R.string.reset_title))
                ResetCard()
            }
            PButton(stringResource(R.string.log_title), onLog, Modifier.fillMaxWidth())
            PButton(stringResource(R.string.diag_title), onDiag, Modifier.fillMaxWidth())
        }
    }
}

/** Where to back up: the sync library's cards. */
@Composable
fun NasScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(stringResource(R.string.bk2_nas), onBack)
        ScreenColumn { SyncCards(PitBoxHost) }
    }
}

/** Paddock mode of a session: cold pressures, timer, hot pressures, laps. */
@Composable
fun PaddockScreen(sid: String, onClose: () -> Unit) {
    // The system back action closes paddock mode.
    BackHandler(onBack = onClose)
    val s = Repo.session(sid)
    // The selected tab lives in the shared Paddock.tab, so the choice persists outside this
    // screen.
    val tab = Paddock.tab.intValue
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            // A missing session gets an empty title, and the early return below skips the tabs.
            ScreenHeader(s?.let { stringResource(R.string.session_title, it.number) } ?: "", onClose)
            if (s == null) return@Column
            TabRow(selectedTabIndex = tab) {
                // Tabs are numbered 0 to 3 in this order. The when below matches that index
                // against Paddock.COLD, TIMER and HOT, and any other index shows the laps, so the
                // order here must line up with those constants.
                listOf(R.string.session_cold, R.string.pad_timer, R.string.session_hot, R.string.session_laps)
                    .forEachIndexed { i, r ->
                        androidx.compose.material3.Tab(selected = tab == i, onClick = { Paddock.tab.intValue = i },
                            text = { Text(stringResource(r)) })
                    }
            }
            ScreenColumn {
                when (tab) {
                    Paddock.COLD -> PaddockPressures(s, hot = false)
                    Paddock.TIMER -> PaddockTimer(sid)
                    Paddock.HOT -> PaddockPressures(s, hot = true)
                    else -> PaddockLaps(s)
                }
            }
        }
    }
}

/** A session's pressures, wheel by wheel, saved on each readable entry. */
@Composable
private fun PaddockPressures(s: TrackSession, hot: Boolean) = PCard {
    CardTitle(stringResource(if (hot) R.string.session_hot else R.string.session_cold))
    // The key joins the session id with the hot flag, so the cold and hot grids keep separate
    // state. Each entry re-reads the session and replaces wheel w's pressure with p in the
    // matching list.
    PressureGrid("${s.id}$hot", if (hot) s.hot else s.cold) { w, p ->
        Repo.session(s.id)?.let { cur ->
            Repo.saveSession(if (hot) cur.copy(hot = cur.hot.replaced(w, p)) else cur.copy(cold = cur.cold.replaced(w, p)))
        }
    }
}

/** Session timer: duration, start/pause and reset. */
@Composable
private fun PaddockTimer(sid: String) {
    val ctx = LocalContext.current
    // Refreshed on a timer so the displayed remaining time counts down.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val running = SessionTimer.running
    // Keyed on running. A change cancels the old loop and starts a new one. While paused, the loop
    // body never runs, so the time shown stays fixed.
    LaunchedEffect(running) {
        now = System.currentTimeMillis()
        while (running) { delay(500); now = System.currentTimeMillis() }
    }
    // Milliseconds left, computed from SessionTimer at the current now.
    val left = SessionTimer.remaining(now)
    PCard {
        // left is in milliseconds. 754_321 gives 754_321 / 60_000 = 12 minutes and 754 % 60 = 34
        // seconds, shown as "12:34". Minutes are not capped, so 3_600_000 shows "60:00".
        Text("%d:%02d".format(left / 60_000, left / 1000 % 60), Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.displayLarge, fontWeight = FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        // The duration can be changed only while the timer is stopped.
        if (!running) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            PSecondaryButton("−", { SessionTimer.changeMinutes(ctx, SessionTimer.minutes - 1) }, Modifier.weight(1f))
            Text(stringResource(R.string.gp_d_min, SessionTimer.minutes), fontWeight = FontWeight.SemiBold)
            PSecondaryButton("+", { SessionTimer.changeMinutes(ctx, SessionTimer.minutes + 1) }, Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button toggles between pause and start; start passes the session id to the
            // timer.
            if (running) PButton(stringResource(R.string.l408_pause), { SessionTimer.pause(ctx) }, Modifier.weight(1f))
            else PButton(stringResource(R.string.pad_start), { SessionTimer.start(ctx, sid) }, Modifier.weight(1f))
            PSecondaryButton(stringResource(R.string.pad_reset), { SessionTimer.reset(ctx) }, Modifier.weight(1f))
        }
    }
}

/** The session's laps, and entry of a lap time. */
@Composable
private fun PaddockLaps(s: TrackSession) {
    var input by remember(s.id) { mutableStateOf("") }
    // Parsed on each composition; null when the text is not a valid lap time.
    val ms = Units.lapFromUi(input)
    PCard {
        CardTitle(stringResource(R.string.session_laps))
        if (s.laps.isEmpty()) HintText(stringResource(R.string.session_no_laps))
        s.laps.forEachIndexed { i, l ->
            Row(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.session_lap_n, i + 1), Modifier.weight(1f))
                // Any lap equal to bestLap is bold, so equal best times are all highlighted.
                Text(Units.lap(l), fontWeight = if (l == s.bestLap) FontWeight.Bold else FontWeight.Normal)
            }
        }
        OutlinedTextField(input, { input = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.session_lap_input)) },
            placeholder = { Text(stringResource(R.string.session_lap_example)) },
            isError = input.isNotBlank() && ms == null, singleLine = true)
        PButton(stringResource(R.string.session_lap_add), {
            // Appends to the stored laps of a fresh read of the session, then clears the field.
            // The button is disabled while the text does not parse.
            if (ms != null) Repo.session(s.id)?.let { Repo.saveSession(it.copy(laps = it.laps + ms)) }
            input = ""
        }, Modifier.fillMaxWidth(), enabled = ms != null)
    }
}

/** The day's weather: what is filled in, and the weather dialog of the day's place, whose insert fills it. */
@Composable
private fun DayWeatherCard(day: TrackDay) {
    var open by remember(day.id) { mutableStateOf(false) }
    PCard {
        // The air line shows only once a temperature is stored; it is converted for display by
        // Units.tempToUi.
        day.airTemp?.let { HintText(stringResource(R.string.weather_air_avg, Units.tempToUi(it)) + " · " + stringResource(skyName(day.sky))) }
        val lat = day.lat; val lon = day.lon
        // The coordinates come from picking a circuit. Without them, only a hint shows.
        if (lat == null || lon == null) HintText(stringResource(R.string.tt_need_circuit))
        else PSecondaryButton(stringResource(R.string.weather_open), { open = true }, Modifier.fillMaxWidth())
        // lat and lon are checked again here so they can be passed as non-null values. An insert
        // saves air temperature, sky, rain and source together, then closes the dialog.
        if (open && lat != null && lon != null) WeatherDialog(lat, lon, day.date, day.track, { open = false }) { w ->
            Repo.day(day.id)?.let { Repo.saveDay(it.copy(airTemp = w.airC, sky = w.sky, rainMm = w.rainMm, weatherSource = w.source)) }
            open = false
        }
    }
}
