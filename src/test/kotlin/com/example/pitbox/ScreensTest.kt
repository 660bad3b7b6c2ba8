/*
 * Drives MainActivity's Compose screens under Robolectric with the wizard marked done. It checks
 * that each screen shows its cards and that edits made through them reach Repo, Prefs, the trash
 * and the run log. Each test seeds Repo, Prefs and Folds, then calls launch, which starts
 * MainActivity (from a plain launch or from an intent carrying widget or notification extras),
 * waits for idle and runs its checks while the scenario is open. The helpers find nodes by
 * resource text: tap and type take the last match and fire semantics actions directly, shows only
 * asserts that a match exists, and flip and search reach a switch or the search field by where it
 * sits among other nodes. State held in the app's singletons carries over between tests, so some
 * tests clear what another test could leave behind.
 */
package com.example.pitbox

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Each screen opens from MainActivity (wizard done) and shows its cards. */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    /**
     * An empty rule launches no activity of its own; it finds the Compose hierarchy of whichever
     * activity ActivityScenario starts in launch.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so every use reads the application of the current
     * sandbox.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Formats the string resource with the given arguments, so expected texts are built the same
     * way the screens build theirs.
     */
    private fun text(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Asks for all matching nodes rather than a single one, so a text shown twice passes instead
     * of failing as ambiguous. Only exact whole-text matches count.
     */
    private fun shows(s: String) =
        assertTrue("« $s » not shown", rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty())
    private fun shows(id: Int) = shows(text(id))
    // By its click action: Gomme's card may lie over the navigation bar of the small test screen.
    private fun tap(s: String) {
        // When a text appears more than once, the last match is the one clicked.
        rule.onAllNodesWithText(s).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // Lets recomposition and the state changes caused by the click settle before the next
        // lookup or Repo read.
        rule.waitForIdle()
    }
    private fun tap(id: Int) = tap(text(id))
    /**
     * Matches the editable field whose label is the resource text, not a plain text node with the
     * same words. The last such field is used, so where a field repeats per wheel this reaches the
     * fourth one. The field's whole content is replaced.
     */
    private fun type(label: Int, value: String) =
        rule.onAllNodes(hasText(text(label)) and hasSetTextAction()).onLast().performTextReplacement(value)

    /**
     * Runs before each test, ahead of launch, so MainActivity finds the wizard done and the
     * animator scale at zero on its first frame.
     */
    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        // Gomme's animation would keep the test clock busy for ever
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Without this MainActivity would open the wizard rather than the main screens the tests
        // navigate.
        Prefs.wizardDone = true
    }

    // The app's objects outlive a test in Robolectric's sandbox: an open paddock would hide the next test's shell.
    @After fun end() { Paddock.open.value = null }

    /**
     * With no intent the activity starts as from the launcher; an intent carries extras such as
     * widget_action or paddock_session. use closes the scenario once check returns, and the idle
     * wait before check lets the first composition finish.
     */
    private fun launch(intent: Intent? = null, check: () -> Unit) =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java)
         else ActivityScenario.launch<MainActivity>(intent)).use { rule.waitForIdle(); check() }

    @Test fun home() = launch {
        shows(R.string.stats_open)
    }

    @Test fun garageAndCar() {
        // Saved before launch so the garage lists the car when it first composes.
        Repo.saveCar(Car(name = "Clio Cup"))
        launch {
            tap(R.string.nav_garage)
            shows(R.string.stats_driver)
            tap("Clio Cup")
            shows(R.string.specs_title)
            shows(R.string.ctek_title)
        }
    }

    @Test fun aCarIsAddedInTheGarageAndItsIdentityEdited() {
        // Opens the car_info card's fold ahead of time so the year and weight fields are composed
        // when typed into.
        Folds.set("car_info", true)
        launch {
            tap(R.string.nav_garage)
            tap(R.string.garage_add)
            // OK stays disabled while the name is blank.
            rule.onAllNodesWithText(text(android.R.string.ok)).onLast().assertIsNotEnabled() // no blank name
            type(R.string.car_name, "Alpine A110")
            tap(android.R.string.ok)
            tap("Alpine A110")
            type(R.string.car_year, "2019")
            type(R.string.car_weight, "1100")
            tap(R.string.common_save)
            // single throws if no car, or more than one car, carries this name, so a leftover car
            // with the same name from another test would fail here.
            val car = Repo.data.cars.single { it.name == "Alpine A110" }
            // Year and weight are stored as the typed strings; ownership was never touched, so it
            // keeps Car.OWN.
            assertEquals(listOf("2019", "1100", Car.OWN), listOf(car.year, car.weightKg, car.ownership))
            tap(R.string.common_delete)
            tap(R.string.confirm)
            assertEquals(null, Repo.car(car.id))
        }
        // the garage's add and delete are in the app's log
        val log = RunLog.fileFor(LocalDate.now())
        // The log file is named for today's date; untilOnMain polls for up to 5000 ms until both
        // the add and the delete entries are in it.
        untilOnMain("log", 5_000) { log.exists() && log.readText().let { "Voiture ajoutée" in it && "Voiture supprimée" in it } }
    }

    @Test fun aNewDayIsGivenItsTrackCircuitDateAndCarThenDeletedIntoTheTrash() {
        val car = Car(name = "Mégane RS").also { Repo.saveCar(it) }
        Folds.set("day_general", true)
        launch {
            tap(R.string.nav_days)
            tap(R.string.day_new)
            type(R.string.day_track, "Essais du matin")
            // The id is read straight after typing the track, so the new day and its track are
            // already saved in Repo by then.
            val id = Repo.data.days.single { it.track == "Essais du matin" }.id
            tap(R.string.day_pick_circuit)
            type(R.string.circuit_search_hint, "Dijon")
            // Picking the search result sets both the track and circuitId; the assertion below
            // shows the track saved as "Circuit Dijon-Prenois" without the " (FR)" shown in the
            // list.
            tap("Circuit Dijon-Prenois (FR)")
            tap(R.string.day_change_date)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                // DatePickerDialog months count from zero, so (2026, 8, 12) is 12 September and is
                // saved as "2026-09-12".
                updateDate(2026, 8, 12); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            rule.waitForIdle()
            // Tapping the car's name on the day's card sets the day's carId to that car.
            tap("Mégane RS")
            val day = Repo.day(id)!!
            assertEquals(listOf("Circuit Dijon-Prenois", "fr_dijon", "2026-09-12", car.id),
                listOf(day.track, day.circuitId, day.date, day.carId))
            tap(R.string.day_delete)
            tap(R.string.confirm)
            // Deleting returns to the days list, where the new-day button is shown again.
            shows(R.string.day_new)
            assertEquals(null, Repo.day(id))
            // The trash keeps the deleted day as an entry of kind "day" whose data holds just that
            // day.
            assertTrue(Trash.list(app).any { it.kind == "day" && it.data.days.single().id == id })
        }
    }

    @Test fun aSessionIsDeletedIntoTheTrash() {
        val day = TrackDay(track = "Pau-Arnos", date = "2026-05-02").also { Repo.saveDay(it) }
        val s = TrackSession(dayId = day.id, number = 1).also { Repo.saveSession(it) }
        Folds.set("day_sessions", true)
        launch {
            tap(R.string.nav_days)
            tap("Pau-Arnos")
            // The session's card is titled by its number, here 1.
            tap(app.getString(R.string.session_title, 1))
            tap(R.string.session_delete)
            tap(R.string.confirm)
        }
        // Checked after the scenario has closed, so the deletion has outlived the activity.
        assertEquals(null, Repo.session(s.id))
        assertTrue(Trash.list(app).any { it.kind == "session" && it.data.sessions.single().id == s.id })
    }

    @Test fun daysAndDay() {
        Repo.saveDay(TrackDay(track = "Magny-Cours", date = "2026-05-01"))
        launch {
            tap(R.string.nav_days)
            shows(R.string.day_new)
            tap("Magny-Cours")
            shows(R.string.cap_title)
            shows(R.string.day_sessions)
        }
    }

    @Test fun settingsExpertAndDiag() {
        // Expert mode is on before launch; the expert switch tapped below then brings up the reset
        // card.
        Prefs.expert = true
        Folds.set("set_other", true)
        Folds.set("set_sync", true)
        launch {
            tap(R.string.nav_settings)
            shows(R.string.set_units)
            shows(R.string.set_other)
            // the sync conditions, changed once the wizard is done, are handed on: a sync pause is lifted
            val was = Prefs.syncWifiOnly
            // The largest pause, so any change to it, here a reset to 0, is seen at once.
            Prefs.nasPauseUntil = Long.MAX_VALUE
            flip(R.string.set_sync_wifi)
            // One flip inverts syncWifiOnly and also clears the NAS pause.
            assertEquals(listOf(!was, 0L), listOf(Prefs.syncWifiOnly, Prefs.nasPauseUntil))
            tap(text(R.string.set_expert))
            shows(R.string.reset_title)
            tap(R.string.diag_title)
            shows(R.string.diag_hint)
        }
    }

    @Test fun aSessionsLapsPyrometerTyreNotesAndNotesAreEnteredOnItsCards() {
        Prefs.level = Level.PRO
        val day = TrackDay(track = "Magny-Cours", date = "2026-05-01").also { Repo.saveDay(it) }
        // Laps 95_000 and 93_500 give a gap of 1_500, shown as 1.500 by "%.3f" below, so lap times
        // are held in thousandths.
        val s = TrackSession(dayId = day.id, number = 1, laps = listOf(95_000, 93_500)).also { Repo.saveSession(it) }
        // A second session with a slower best (94_000) keeps session 1's 93_500 as the day's best,
        // which brings the day-best tag checked below.
        Repo.saveSession(TrackSession(dayId = day.id, number = 2, laps = listOf(94_000)))
        listOf("day_sessions", "s_laps", "s_pyro", "s_tnotes", "s_notes", "s_adv", "s_press").forEach { Folds.set(it, true) }
        // The right-rear wheel's name labels both its tyre-note field and the summary lines
        // checked below.
        val rr = text(R.string.wheel_rr)
        launch {
            tap(R.string.nav_days)
            tap("Magny-Cours")
            tap(text(R.string.session_title, 1))
            // the slower lap with its gap to the best, the best one marked as the day's
            shows(text(R.string.session_laps_n, 2))
            shows(text(R.string.session_delta, "%.3f".format(1.5)))
            shows(R.string.session_day_best_tag)
            // the last wheel's fields are the right rear's; a reading that isn't a number is refused
            type(R.string.pyro_in, "95"); type(R.string.pyro_mid, "88"); type(R.string.pyro_out, "75")
            // "chaud" is not a number, so the outer reading stays 75, as the assertion on pyro[3]
            // shows.
            type(R.string.pyro_out, "chaud")
            rule.onAllNodes(hasText(rr) and hasSetTextAction()).onLast().performTextReplacement("Grain sur l'épaule")
            type(R.string.common_notes, "Sous-virage au virage 3")
            rule.waitForIdle()
            // Index 3 is the right rear, the fourth wheel in the order FL, FR, RL, RR.
            assertEquals(listOf(95.0, 88.0, 75.0), Repo.session(s.id)!!.pyro[3])
            // The inner-to-outer spread is 95 − 75 = 20, shown with the Celsius unit.
            shows(text(R.string.adv_pyro_in_t, rr, "20 " + text(R.string.unit_celsius)))
            shows("$rr : 95 / 88 / 75 " + text(R.string.unit_celsius))
            shows("$rr : Grain sur l'épaule")
            // one lap; a tyre note alone brings the debrief's tyres card
            tap(text(R.string.session_title, 2))
            // Session 2 has a single lap, so only the first-lap line shows.
            shows(R.string.session_lap_1)
            rule.onAllNodes(hasText(rr) and hasSetTextAction()).onLast().performTextReplacement("Bulles à l'avant")
            rule.waitForIdle()
            shows("$rr : Bulles à l'avant")
            tap(R.string.nav_home)
            // The lower-case query finds "Sous-virage au virage 3", so the search ignores case.
            search("sous-virage")
            shows("Sous-virage au virage 3")
        }
    }

    @Test fun tyreSetsMadeOnTheCarAndChosenOnTheSessionsBringTheTorqueReminder() {
        Prefs.level = Level.PRO
        val car = Car(name = "Clio Cup").also { Repo.saveCar(it) }
        val day = TrackDay(track = "Lédenon", date = "2026-06-03", carId = car.id).also { Repo.saveDay(it) }
        (1..3).forEach { Repo.saveSession(TrackSession(dayId = day.id, number = it)) }
        listOf("car_tyres", "day_sessions", "s_general", "day_torque").forEach { Folds.set(it, true) }
        launch {
            tap(R.string.nav_garage)
            tap("Clio Cup")
            // Three sets are added; the brand, wear and archive steps below reach the last one,
            // Train 3, through the last field or switch on the card.
            repeat(3) { tap(R.string.tyres_add) }
            type(R.string.tyres_brand, "Michelin")
            tap(R.string.wear_0)
            flip(R.string.tyres_archived) // Train 3
            val sets = Repo.tyreSetsOf(car.id)
            // The last set: brand Michelin, wear 0, archived.
            assertEquals(listOf("Michelin", "0", "true"), sets.last().let { listOf(it.brand, "${it.wear}", "${it.archived}") })
            // the wear's level: new in green, to change in red
            for ((wear, green) in listOf(R.string.wear_new to true, R.string.wear_0 to false)) {
                // Scrolls the label into view first so it is laid out inside the view that is
                // drawn into the bitmap.
                rule.onAllNodesWithText(text(wear)).onFirst().performScrollTo()
                // The unmerged tree gives the label's own bounds rather than those of the row that
                // merges it.
                val node = rule.onAllNodesWithText(text(wear), useUnmergedTree = true).onFirst().fetchSemanticsNode()
                val view = (node.root as ViewRootForTest).view
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                val b = node.boundsInRoot
                // Passes when any pixel inside the label's bounds is clearly green (green above
                // red by more than 50) for the new wear, or clearly red (red above green by more
                // than 80) for the wear to change.
                assertTrue(text(wear), (b.left.toInt() until b.right.toInt()).any { x -> (b.top.toInt() until b.bottom.toInt()).any { y ->
                    bmp.getPixel(x, y).let { if (green) Color.green(it) > Color.red(it) + 50 else Color.red(it) > Color.green(it) + 80 } } })
            }
            tap(R.string.nav_days)
            tap("Lédenon")
            // Sessions 1 and 2 get Train 1 and session 3 gets Train 2; on each session the
            // archived Train 3 must not be offered.
            for ((n, set) in listOf(1 to "Train 1", 2 to "Train 1", 3 to "Train 2")) {
                tap(text(R.string.session_title, n))
                assertTrue(rule.onAllNodesWithText("Train 3").fetchSemanticsNodes().isEmpty()) // archived: not offered
                tap(set)
            }
            // The torque reminder is shown once sets are chosen, formatted with 3.
            shows(text(R.string.torque_msg, 3))
            tap(R.string.nav_garage)
            tap("Clio Cup")
            tap(R.string.tyres_title) // a card left closes
            // Train 1, chosen on sessions 1 and 2, is shown as used on 2 sessions.
            shows(text(R.string.tyres_sessions, 2))
            // Train 2 archived later still shows on its session
            tap("Train 2")
            flip(R.string.tyres_archived)
            tap(R.string.nav_days)
            // The folds are set again before the day is reopened, so its sessions list and the
            // session's general card are open.
            listOf("day_sessions", "s_general").forEach { Folds.set(it, true) }
            tap("Lédenon")
            tap(text(R.string.session_title, 3))
            shows("Train 2")
        }
        // Read after the scenario closes: each session's tyreSetId maps back to the set chosen for
        // it.
        assertEquals(listOf("Train 1", "Train 1", "Train 2"),
            Repo.sessionsOf(day.id).map { s -> Repo.tyreSetsOf(car.id).single { it.id == s.tyreSetId }.name })
    }

    @Test fun theDaysStartPressuresFuelNotesAndOrganizerAreSavedAndTheFirstSessionTakesThePressures() {
        Prefs.level = Level.PRO
        val day = TrackDay(track = "Dijon", date = "2026-04-11").also { Repo.saveDay(it) }
        listOf("day_general", "day_startcold", "day_fuel", "day_notes").forEach { Folds.set(it, true) }
        launch {
            tap(R.string.nav_days)
            tap("Dijon")
            // With integer division 8 + i / 2 gives 8, 8, 9, 9, so the wheels get "1,8", "1,8",
            // "1,9", "1,9"; the comma decimals are saved as 1.8 and 1.9.
            listOf(R.string.wheel_fl, R.string.wheel_fr, R.string.wheel_rl, R.string.wheel_rr).forEachIndexed { i, w ->
                rule.onNode(hasText("${text(w)} (${text(R.string.unit_bar)})") and hasSetTextAction())
                    .performTextReplacement("1,${8 + i / 2}")
            }
            type(R.string.day_fuel_liters, "32,5")
            // The unit makes the text no number, so the saved 32.5 stays.
            type(R.string.day_fuel_liters, "32,5 l") // refused
            type(R.string.day_fuel_notes, "SP98 à la pompe du circuit")
            type(R.string.common_notes, "Drapeau rouge avant midi")
            type(R.string.day_organizer, "Club de Bourgogne")
            rule.waitForIdle()
            val d = Repo.day(day.id)!!
            assertEquals(listOf(1.8, 1.8, 1.9, 1.9), d.startCold)
            assertEquals(listOf("32.5", "Club de Bourgogne"), listOf("${d.fuelLiters}", d.organizer))
            tap(R.string.nav_home)
            search("pompe")
            shows("SP98 à la pompe du circuit")
            // The second query replaces the first in the last text field, which is the search
            // field still open.
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("drapeau")
            rule.waitForIdle()
            shows("Drapeau rouge avant midi")
        }
        // the day's first session, opened from the widget's paddock, takes the start pressures
        launch(Intent(app, MainActivity::class.java).putExtra("widget_action", "paddock").putExtra("widget_day", day.id)) {
            assertEquals(listOf(1.8, 1.8, 1.9, 1.9), Repo.sessionsOf(day.id).single().cold)
        }
    }

    /** Taps the switch that follows [label]. */
    private fun flip(label: Int) {
        // Lists switches and the label together in tree order; the first node with text is taken
        // as the label and the node after it as its switch. For [switch A, label, switch B] the
        // label is at 1 and switch B at 2 is clicked, so the label must come before its own switch
        // with no other toggleable between them.
        val row = rule.onAllNodes(isToggleable() or hasText(text(label)))
        row[row.fetchSemanticsNodes().indexOfFirst { SemanticsProperties.Text in it.config } + 1]
            .performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun search(q: String) {
        // Opens the search by the first control carrying the search description, then types into
        // the last text field, where the new search field is expected.
        rule.onAllNodesWithContentDescription(text(R.string.search)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(q)
        rule.waitForIdle()
    }

    @Test fun backupAndNas() {
        // The NAS card is opened before launch so its edit button can be reached.
        Folds.set("set_nas", true)
        launch {
            tap(R.string.nav_settings)
            tap(R.string.set_nas_edit)
            shows(R.string.bk2_tools_title)
            tap(R.string.bk2_nas)
            shows(R.string.ns_where)
        }
    }

    @Test fun paddockFromTheSessionNotification() {
        val day = newTrackDay()
        val sid = newSession(day)
        // The paddock_session extra opens the paddock for that session, as the session
        // notification does.
        launch(Intent(app, MainActivity::class.java).putExtra("paddock_session", sid)) {
            shows(R.string.session_hot)
            shows(R.string.session_laps)
        }
    }

    @Test fun carCostsAndDayCosts() {
        val today = LocalDate.now().toString()
        // A day of today left by another test would take the « + »'s expenses
        Repo.data.days.filter { it.date == today }.forEach { Repo.deleteDay(it.id) }
        val car = Car(name = "Golf GTI")
        Repo.saveCar(car)
        Repo.saveDay(TrackDay(carId = car.id, track = "Anneau du Rhin", date = today))
        Prefs.level = Level.PRO
        listOf("car_costs", "day_costs").forEach { Folds.set(it, true) }
        val fuel = text(R.string.cost_c_fuel)
        fun fill(label: String, odo: String, liters: String, amount: String) {
            tap("+")
            tap(fuel)
            type(R.string.cost_label, label)
            type(R.string.cost_odo, odo)
            type(R.string.cost_liters, liters)
            // Validate stays disabled until an amount is given, even with label, odometer and
            // litres filled in.
            rule.onAllNodesWithText(text(R.string.do_validate)).onLast().assertIsNotEnabled()
            type(R.string.cost_amount, amount)
            tap(R.string.do_validate)
        }
        launch {
            fill("Plein 1", "1000", "40", "80")
            // From 1000 to 1100 km is 100 km; the second fill's 14 and 7 l over that distance give
            // 0.14 per km and 7.0 l per 100 km, checked below, while the first fill only sets the
            // starting odometer.
            fill("Plein 2", "1100", "7", "14")
            tap(R.string.nav_garage)
            tap("Golf GTI")
            shows("$today · $fuel · Plein 1")
            shows(fuel)
            shows(text(R.string.cost_per_km, Costs.money(0.14, "CHF"), 100))
            shows(text(R.string.cost_per100, "%.1f".format(7.0)))
            tap("$today · $fuel · Plein 2")
            shows(R.string.cost_edit)
            // Raising the second fill to 8 l turns the consumption into 8.0 l per 100 km.
            type(R.string.cost_liters, "8")
            tap(R.string.do_validate)
            shows(text(R.string.cost_per100, "%.1f".format(8.0)))
            // The first delete button on the card is used; after it only one expense is left, and
            // with one fill-up there is no distance, so no per-100 line is shown.
            rule.onAllNodesWithContentDescription(text(R.string.cost_delete)).onFirst()
                .performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
            tap(R.string.confirm)
            val left = Repo.expensesOfCar(car.id).single()
            assertEquals(0, rule.onAllNodesWithText(text(R.string.cost_per100, "%.1f".format(8.0))).fetchSemanticsNodes().size)
            shows("$today · $fuel · ${left.label}")
            tap(R.string.nav_days)
            // Gomme's card names today's track too: the day's card comes first
            rule.onAllNodesWithText("Anneau du Rhin").onFirst().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
            shows("$today · $fuel · ${left.label}")
            // The day's total is the amount of the one expense left.
            shows(text(R.string.cost_day_total, Costs.money(left.amount, "CHF")))
        }
    }
}
