/*
 * Builds a car's cost card and a day's expense list from the Repo, with totals by category, cost
 * per km, consumption per 100 and wear per km computed by Costs. Sums are formatted in the
 * preferred currency, while each expense line keeps its own currency. Both cards go through
 * ExpenseLines, which sorts newest first and opens an edit dialog on a tap. Only the car card
 * passes delete = true, so deletion, behind a confirmation, is offered there and not in the day
 * list.
 */
package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/** The car's costs: its expenses, the totals by category, the cost per km, the consumption and the wear. */
@Composable
fun CarCostsCard(carId: String) {
    val list = Repo.expensesOfCar(carId)
    val cur = Prefs.costCurrency
    PCard {
        CardTitle(stringResource(R.string.cost_title))
        if (list.isEmpty()) HintText(stringResource(R.string.cost_empty))
        ExpenseLines(list, delete = true)
        // One row per category with its sum, formatted in the preferred currency.
        Costs.byCategory(list).forEach { (cat, sum) ->
            Row(Modifier.fillMaxWidth()) {
                Text(costCatLabel(cat), Modifier.weight(1f))
                Text(Costs.money(sum, cur), fontWeight = FontWeight.SemiBold)
            }
        }
        // Shown only when Costs.perKm returns a result; the fixed-cost hint appears only when the
        // fixed part is positive.
        Costs.perKm(list)?.let { k ->
            BodyText(stringResource(R.string.cost_per_km, Costs.money(k.all, cur), k.km))
            HintText(stringResource(R.string.cost_per_km_detail, Costs.money(k.fuel, cur), Costs.money(k.upkeep, cur)))
            if (k.fixed > 0) HintText(stringResource(R.string.cost_per_km_fixed, Costs.money(k.fixed, cur)))
            InfoHint(stringResource(R.string.cost_per_km_hint))
        }
        Costs.per100(list)?.let { BodyText(stringResource(R.string.cost_per100, "%.1f".format(it))) }
        // The car's km as its stats card counts them: the sessions of its days.
        val km = CarStats.of(Repo.daysOf(carId), Repo.data.sessions).km
        Costs.wearPerKm(list, km)?.let { BodyText(stringResource(R.string.cost_wear_km, Costs.money(it, cur))) }
    }
}

/** The day's expenses and their total, above the cost per lap (in the day's costs card). */
@Composable
fun DayExpenses(dayId: String) {
    val list = Repo.expensesOfDay(dayId)
    // An empty day shows only the hint and returns before any lines or total.
    if (list.isEmpty()) { HintText(stringResource(R.string.cost_day_empty)); return }
    ExpenseLines(list, delete = false)
    // Adds the raw amounts and formats the sum in the preferred currency, whatever currency each
    // line shows.
    Text(stringResource(R.string.cost_day_total, Costs.money(list.sumOf { it.amount }, Prefs.costCurrency)),
        fontWeight = FontWeight.SemiBold)
}

/** Expenses newest first; a tap opens [ExpenseDialog] on the line, the bin asks before deleting it. */
@Composable
private fun ExpenseLines(list: List<Expense>, delete: Boolean) {
    // The expense being edited and the one awaiting delete confirmation; null means the matching
    // dialog is closed.
    var edit by remember { mutableStateOf<Expense?>(null) }
    var del by remember { mutableStateOf<Expense?>(null) }
    val editLabel = stringResource(R.string.cost_edit)
    // Sorts by the date value in descending order, so the most recent date comes first.
    list.sortedByDescending { it.date }.forEach { e ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Blank parts are dropped before joining, so an expense without a label shows only its
            // date and category.
            Text(listOf(e.date, costCatLabel(e.category), e.label).filter { it.isNotBlank() }.joinToString(" · "),
                Modifier.weight(1f).clickable(onClickLabel = editLabel) { edit = e })
            Text(Costs.money(e.amount, e.currency))
            if (delete) IconButton(onClick = { del = e }) {
                Icon(Icons.Default.Delete, stringResource(R.string.cost_delete))
            }
        }
    }
    // The dialog's callback clears edit, which closes it.
    edit?.let { ExpenseDialog(it) { edit = null } }
    del?.let { e ->
        ConfirmDialog("${e.label.ifBlank { costCatLabel(e.category) }} · ${Costs.money(e.amount, e.currency)}",
            { del = null }, stringResource(R.string.cost_delete)) {
            // Runs from the confirm dialog's last callback, so nothing is deleted without
            // confirmation.
            Repo.deleteExpense(e.id)
            RunLog.i("couts", "Dépense supprimée : ${e.amount} ${e.currency}")
        }
    }
}
