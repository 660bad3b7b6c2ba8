/*
 * Turns one stored track day into a plain-text recap and hands it to the Android share sheet. text
 * reads the day, its car and its sessions from Repo and appends one block per session to a
 * StringBuilder, formatting values through Units and strings from a locale-wrapped context. share
 * builds that text first and then sends it in an ACTION_SEND chooser, logging how it went. CHOICES
 * lists share options as key, label and hint resources.
 */
package com.example.pitbox

import android.content.Context
import android.content.Intent

object DayShare {

    // Choix de partage : clé, libellé, texte d'aide
    val CHOICES = listOf(
        Triple("friends", R.string.l297_share_friends, R.string.l297_share_friends_hint),
        Triple("text", R.string.l297_share_text, R.string.l297_share_text_hint),
        Triple("file", R.string.l297_share_file, R.string.l297_share_file_hint)
    )

    /** Construit le récap texte de la journée, prêt à envoyer. */
    fun text(ctx: Context, dayId: String): String {
        val ctx2 = AppLocale.wrap(ctx) // tout le récap dans la langue choisie
        // An unknown day id yields an empty string instead of a recap.
        val day = Repo.day(dayId) ?: return ""
        val car = Repo.car(day.carId)
        val sb = StringBuilder()
        // Header line: track name, or "?" when blank, then the formatted date.
        sb.append("🏁 ").append(day.track.ifBlank { "?" }).append(" — ").append(prettyDate(day.date)).append('\n')
        if (car != null) {
            // Blank car fields are dropped before joining, so name "Clio", an empty model and year
            // "2004" give "Clio 2004" without a double space.
            sb.append("🚗 ").append(listOf(car.name, car.model, car.year).filter { it.isNotBlank() }.joinToString(" ")).append('\n')
        }
        // Only temperatures that are set produce a part; with neither, the thermometer line is
        // left out entirely.
        val meteo = listOfNotNull(
            day.airTemp?.let { ctx2.getString(R.string.share_air, Units.tempToUi(it)) },
            day.trackTemp?.let { ctx2.getString(R.string.share_track, Units.tempToUi(it)) }
        )
        if (meteo.isNotEmpty()) sb.append("🌡️ ").append(meteo.joinToString(" · ")).append('\n')

        // libellé de chaque champ de réglage (défaut "")
        val fieldLabels = Setup.KEYS.associate { it.second to ctx2.getString(it.second) }

        for (s in Repo.sessionsOf(dayId)) {
            sb.append('\n').append(ctx2.getString(R.string.session_title, s.number))
            if (s.time.isNotBlank()) sb.append(" · ").append(s.time)
            sb.append('\n')
            if (s.laps.isNotEmpty()) {
                sb.append(ctx2.getString(R.string.share_laps, s.laps.size, Units.lap(s.bestLap)))
                // The regularity score is appended only when Advice.regularity returns a result
                // for these laps.
                Advice.regularity(s.laps)?.let { sb.append(" · ").append(ctx2.getString(R.string.adv_reg_t, it.score)) }
                sb.append('\n')
                sb.append(s.laps.joinToString("  ") { Units.lap(it) }).append('\n')
            }
            // A pressure line appears only if at least one wheel has a value; wheels without one
            // still keep their slot, shown as "-" by pressureText.
            if (s.cold.any { it != null }) sb.append(ctx2.getString(R.string.share_cold, pressureText(s.cold))).append('\n')
            if (s.hot.any { it != null }) sb.append(ctx2.getString(R.string.share_hot, pressureText(s.hot))).append('\n')
            // Setup.summary gets a label lookup; any key missing from fieldLabels gets an empty
            // label.
            val setup = Setup.summary(s.setup) { fieldLabels[it] ?: "" }
            if (setup.isNotBlank()) sb.append("🔧 ").append(setup).append('\n')
            if (s.notes.isNotBlank()) sb.append("📝 ").append(s.notes).append('\n')
        }
        if (day.notes.isNotBlank()) sb.append('\n').append("📝 ").append(day.notes).append('\n')
        sb.append('\n').append("— PitBox")
        return sb.toString()
    }

    // Pressions séparées par « / », « - » pour une valeur vide.
    private fun pressureText(l: List<Double?>): String =
        l.joinToString(" / ") { Units.pressureToUi(it).ifEmpty { "-" } }

    /** Ouvre le sélecteur de partage Android avec le récap. */
    fun share(ctx: Context, dayId: String) {
        val txt = text(ctx, dayId)
        try {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, txt)
            val ctx2 = AppLocale.wrap(ctx)
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an
            // Activity.
            ctx.startActivity(
                Intent.createChooser(intent, ctx2.getString(R.string.share_day))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Only the text length is logged, never the recap itself.
            RunLog.i("partage", "Journée partagée (${txt.length} caractères)")
        } catch (e: Exception) {
            // Any exception from starting the chooser is logged by class name only and otherwise
            // swallowed.
            RunLog.w("partage", "Partage impossible : ${e.javaClass.simpleName}")
        }
    }
}
