/*
 * Provides the label for a cost category and the dialog that creates or edits an expense. The
 * dialog keeps each field as Compose state seeded from the given Expense. An invoice can be
 * attached as an image, or as a PDF whose pages are stored as photos. The attachment is then read
 * either by on-device OCR or by the assistant, and `fill` copies the resulting draft into the
 * fields. Confirming builds one expense, or one per invoice line in line mode, saves the list
 * through Repo and closes. `reading` disables the invoice buttons and saving while a read runs.
 */
package com.example.pitbox

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Libellé d'une catégorie de coût ; une catégorie inconnue se lit « autre ». */
@Composable
fun costCatLabel(id: String): String = stringResource(when (id) {
    "fuel" -> R.string.cost_c_fuel; "tyres" -> R.string.cost_c_tyres; "parts" -> R.string.cost_c_parts
    "service" -> R.string.cost_c_service; "track" -> R.string.cost_c_track; "hotel" -> R.string.cost_c_hotel
    "travel" -> R.string.cost_c_travel; "plates" -> R.string.cost_c_plates
    "insurance" -> R.string.cost_c_insurance
    else -> R.string.cost_c_other
})

/**
 * Saisie d'une dépense. La facture (photo ou PDF) est gardée en photos de la dépense et peut
 * être lue sur le téléphone (OCR) ou par l'assistant : le brouillon lu remplit les champs,
 * en un total ou une dépense par ligne.
 */
@Composable
fun ExpenseDialog(expense: Expense, onDismiss: () -> Unit) {
    // The context serves photo file paths, the content resolver and both invoice readers.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var carId by remember { mutableStateOf(expense.carId) }
    var category by remember { mutableStateOf(expense.category) }
    var label by remember { mutableStateOf(expense.label) }
    // A zero amount starts as an empty field, so saving stays disabled until a non-zero amount is
    // typed.
    var amount by remember { mutableStateOf(if (expense.amount != 0.0) expense.amount.toString() else "") }
    var currency by remember { mutableStateOf(expense.currency) }
    var vendor by remember { mutableStateOf(expense.vendor) }
    var date by remember { mutableStateOf(expense.date) }
    // Odometer and liters start empty when not positive, and are saved back as 0 when their text
    // does not parse.
    var odo by remember { mutableStateOf(if (expense.odo > 0) expense.odo.toString() else "") }
    var liters by remember { mutableStateOf(if (expense.liters > 0) expense.liters.toString() else "") }
    // Photo ids are resolved to files by Photos.file, and each pick is appended to this list.
    var photos by remember { mutableStateOf(expense.photos) }
    var source by remember { mutableStateOf(expense.source) }
    // A PDF picked here is sent as such to the assistant; its pages are kept as photos.
    var pdf by remember { mutableStateOf<Uri?>(null) }
    // These are the invoice lines of the last draft; every fill replaces them and switches back to
    // total mode.
    var lines by remember { mutableStateOf(emptyList<Costs.Line>()) }
    var byLine by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf(0) }   // 0, or the text res of the running read
    // Holds an error code, not a message; the block near the end of the dialog maps it to a
    // string.
    var err by remember { mutableStateOf("") }

    // Only non-blank draft values overwrite a field; a total is written with two decimals in
    // Locale.ROOT, so 42.5 becomes "42.50".
    fun fill(d: Costs.Draft, how: String) {
        if (d.vendor.isNotBlank()) vendor = d.vendor
        if (d.date.isNotBlank()) date = d.date
        if (d.currency.isNotBlank()) currency = d.currency
        d.total?.let { amount = "%.2f".format(Locale.ROOT, it) }
        // The largest line gives the category; a single line also gives the label.
        d.lines.maxByOrNull { it.amount }?.let { category = it.category }
        // The label is taken from a single line's non-blank label, otherwise from the vendor,
        // otherwise it stays as it was; with two lines and a blank vendor the typed label is kept.
        label = d.lines.singleOrNull()?.label?.ifBlank { null } ?: d.vendor.ifBlank { label }
        // The liters of all lines are summed and written only when positive, so lines of 20 and
        // 15.5 give "35.50".
        d.lines.sumOf { it.liters }.takeIf { it > 0 }?.let { liters = "%.2f".format(Locale.ROOT, it) }
        // Records "claude" or "ocr" as the source, and this is saved with the expense.
        lines = d.lines; byLine = false; source = how
    }

    // A non-zero `reading` both names the running read and disables the invoice buttons and saving
    // until it returns to 0.
    fun read(withClaude: Boolean) {
        err = ""; reading = if (withClaude) R.string.cost_reading_claude else R.string.cost_reading
        scope.launch {
            // Every attached photo is read, including pages split from a PDF.
            val uris = photos.map { Uri.fromFile(Photos.file(ctx, it)) }
            if (withClaude) {
                // The assistant also receives the picked PDF; when no draft comes back, its code
                // goes to `err` and is shown through claudeError.
                val (d, code) = InvoiceReader.claude(ctx, uris, pdf)
                if (d != null) fill(d, "claude") else err = code
            } else {
                // OCR text from all photos is joined by newlines; blank text or a parse exception
                // both end as the "scan" error.
                val text = uris.map { InvoiceReader.ocr(ctx, it) }.joinToString("\n")
                val d = if (text.isBlank()) null else runCatching { Costs.parse(text, currency) }.getOrNull()
                if (d != null) fill(d, "ocr") else err = "scan"
                RunLog.i("couts", "Facture lue sur le téléphone : ${d?.lines?.size ?: 0} ligne(s)")
            }
            // `reading` is cleared after either branch, whether or not a draft was found.
            reading = 0
        }
    }

    // A null uri means the picker was cancelled, and nothing changes.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The MIME type reported by the resolver decides whether the file is split into pages.
            val isPdf = ctx.contentResolver.getType(uri) == "application/pdf"
            // Files are copied or pages rendered on the IO dispatcher; items that Photos.add could
            // not store are dropped by mapNotNull.
            val added = withContext(Dispatchers.IO) {
                (if (isPdf) InvoiceReader.pdfPages(ctx, uri) else listOf(uri)).mapNotNull { Photos.add(ctx, it) }
            }
            // `pdf` is set only when at least one page was stored, and a later PDF pick replaces
            // it.
            if (added.isEmpty()) err = if (isPdf) "pdf" else "file"
            else { photos = photos + added; if (isPdf) pdf = uri }
        }
    }

    // A comma is accepted as the decimal separator, so "12,5" parses to 12.5.
    val amt = amount.replace(',', '.').toDoubleOrNull()
    // Line mode needs at least one line; total mode needs a parsed non-zero amount, and negative
    // values pass.
    val canSave = reading == 0 && if (byLine) lines.isNotEmpty() else amt != null && amt != 0.0
    // On confirm the category goes through Costs.known, the day through Costs.dayFor and the
    // currency is uppercased. In line mode each line gets a new id and group = base.id, and keeps
    // the base's photos, vendor, date and odometer.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = canSave, onClick = {
                val base = expense.copy(carId = carId, dayId = Costs.dayFor(category, expense.dayId),
                    date = date.trim(), category = Costs.known(category), label = label.trim(),
                    amount = amt ?: 0.0, currency = currency.trim().uppercase(), vendor = vendor.trim(),
                    odo = odo.toIntOrNull() ?: 0, liters = liters.replace(',', '.').toDoubleOrNull() ?: 0.0,
                    photos = photos, source = source)
                // One expense per invoice line shares the invoice's group and photos.
                val list = if (byLine) lines.map { l ->
                    base.copy(id = newId(), category = Costs.known(l.category), label = l.label, amount = l.amount,
                        liters = l.liters, dayId = Costs.dayFor(l.category, expense.dayId), group = base.id)
                } else listOf(base)
                Repo.saveExpenses(list)
                RunLog.i("couts", "Dépense enregistrée : ${list.size} ligne(s), ${list.sumOf { it.amount }} ${base.currency}")
                onDismiss()
            }) { Text(stringResource(R.string.do_validate)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(if (expense.source == "share") R.string.cost_share_title
            else if (Repo.data.expenses.any { it.id == expense.id }) R.string.cost_edit else R.string.cost_add)) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The car choice appears only with more than one car; otherwise carId keeps the
                // expense's value.
                val cars = Repo.data.cars
                if (cars.size > 1) {
                    HintText(stringResource(R.string.cost_car))
                    ChoiceRow(cars.map { it.id to it.name }, carId) { carId = it }
                }
                ChoiceRow(Costs.CATS.map { it.id to costCatLabel(it.id) }, category) { category = it }
                OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(stringResource(R.string.cost_label)) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    NumField(amount, { amount = it }, stringResource(R.string.cost_amount), Modifier.weight(1f))
                    // The currency code is cut to three characters as it is typed.
                    OutlinedTextField(currency, { currency = it.take(3) }, Modifier.width(96.dp), singleLine = true,
                        label = { Text(stringResource(R.string.cost_currency)) })
                }
                OutlinedTextField(vendor, { vendor = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(stringResource(R.string.cost_vendor)) })
                // The date is cut to ten characters as it is typed.
                OutlinedTextField(date, { date = it.take(10) }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(stringResource(R.string.cost_date)) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Non-digits are filtered out, so toIntOrNull fails only on empty text or
                    // overflow.
                    NumField(odo, { odo = it.filter(Char::isDigit) }, stringResource(R.string.cost_odo), Modifier.weight(1f))
                    // The liters field is hidden for other categories, but its text is kept and
                    // still saved.
                    if (category == "fuel")
                        NumField(liters, { liters = it }, stringResource(R.string.cost_liters), Modifier.weight(1f))
                }
                // Facture : jointe, puis lue.
                if (photos.isNotEmpty()) HintText(stringResource(R.string.cost_image, photos.size))
                // The picker offers images and PDFs and is disabled during a read.
                PSecondaryButton(stringResource(R.string.cost_photo),
                    { pick.launch(arrayOf("image/*", "application/pdf")) }, Modifier.fillMaxWidth(), enabled = reading == 0)
                if (photos.isNotEmpty()) {
                    PSecondaryButton(stringResource(R.string.cost_check), { read(false) },
                        Modifier.fillMaxWidth(), enabled = reading == 0)
                    // Reading by the assistant is offered only when claudeUsable is true.
                    if (claudeUsable) PSecondaryButton(stringResource(R.string.cost_claude), { read(true) },
                        Modifier.fillMaxWidth(), enabled = reading == 0)
                }
                // `reading` holds the string resource of the running read, so it is shown
                // directly.
                if (reading != 0) HintText(stringResource(reading))
                // "scan", "pdf", "file" and "empty" are local codes; any other comes from the assistant.
                if (err.isNotEmpty()) Text(when (err) {
                    "scan" -> stringResource(R.string.cost_err_scan)
                    "pdf" -> stringResource(R.string.cost_err_pdf)
                    "file" -> stringResource(R.string.plan_read_file)
                    "empty" -> stringResource(R.string.cost_no_lines)
                    else -> stringResource(R.string.cost_err_claude, claudeError(err))
                }, color = MaterialTheme.colorScheme.error)
                // The choice between total and per-line saving is offered only when the draft has
                // two or more lines.
                if (lines.size >= 2) {
                    ChoiceRow(listOf(false to stringResource(R.string.cost_mode_total),
                        true to stringResource(R.string.cost_mode_lines)), byLine) { byLine = it }
                    if (byLine) {
                        // Lines are shown in the dialog's current currency, and the sum below them
                        // is what line mode will save.
                        lines.forEach { l -> Text("${costCatLabel(l.category)} · ${l.label} · ${Costs.money(l.amount, currency)}") }
                        HintText(stringResource(R.string.cost_sum_chosen, Costs.money(lines.sumOf { it.amount }, currency)))
                    }
                }
            }
        },
    )
}
