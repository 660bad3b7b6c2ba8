/*
 * Builds a FAQ screen. Questions and answers come from paired string arrays and are flattened into
 * a single list. That list is filtered by the selected category tab and by an accent-insensitive
 * text search. A pending query in FaqNav seeds the search field once, at first composition, and is
 * then cleared. Two collapsible reference cards appear only when no search is active and the tab
 * allows them. Each matching entry is a card that expands to show its answer and an optional
 * image.
 */
package com.example.pitbox

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.Normalizer
import java.util.Locale

// Image attachée à une question : (catégorie, index de la question) → drawable.
private val faqImages = mapOf(
    "capture" to 0 to R.drawable.faq_capture,
    "video" to 1 to R.drawable.faq_calage
)

/** Écran FAQ ; la recherche reprend une seule fois la requête transmise par FaqNav, puis la vide. */
@Composable
fun FaqScreen(onBack: () -> Unit) {
    // Each category key pairs a question array with an answer array. The same keys are used in
    // faqImages and in the tabs below, so a key must match in all three places for images and
    // filtering to work.
    val cats = listOf(
        "basics" to (R.array.faq_basics_q to R.array.faq_basics_a),
        "practice" to (R.array.faq_practice_q to R.array.faq_practice_a),
        "sharing" to (R.array.faq_sharing_q to R.array.faq_sharing_a),
        "trouble" to (R.array.faq_trouble_q to R.array.faq_trouble_a),
        "capture" to (R.array.faq_capture_q to R.array.faq_capture_a),
        "video" to (R.array.faq_video_q to R.array.faq_video_a)
    )
    // Items keep category order first, then question order within each array. So the index i used
    // for image lookup is the position inside that category's array, not in the whole list.
    val items = cats.flatMap { (cat, ids) ->
        val q = stringArrayResource(ids.first)
        // If the answer array is shorter than the question array, the extra questions get an empty
        // answer instead of an out-of-bounds read.
        val a = stringArrayResource(ids.second)
        q.indices.map { i ->
            FaqItem(cat, q[i], if (i < a.size) a[i] else "", faqImages[cat to i])
        }
    }
    // An empty string means the "all" tab, with no category filter.
    var cat by remember { mutableStateOf("") }
    // The remember initializer runs only on first composition. The FaqNav query is therefore read
    // once and reset to empty, and recompositions never read it again.
    var query by remember { mutableStateOf(FaqNav.query.value.also { FaqNav.query.value = "" }) }
    // The open entry is tracked by its question text. Two entries with identical question text
    // would open and close together.
    var openQ by remember { mutableStateOf<String?>(null) }
    // Texte sans accents et en minuscules, pour une recherche tolérante.
    fun plain(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
    // plain decomposes with NFD, strips combining marks, then lowercases, so "Écran" and "ecran"
    // match. A query made only of spaces trims to empty and disables the text filter.
    val q = plain(query.trim())
    // The search matches against the question and the answer joined by a space.
    val shown = items.filter { (cat.isEmpty() || it.cat == cat) && (q.isEmpty() || plain(it.q + " " + it.a).contains(q)) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(stringResource(R.string.faq_title), onBack)
        ScreenColumn {
            GommeTalk(Mood.HAPPY, bubble = stringResource(R.string.faq_bubble), avatarSize = 90.dp, large = false)
            OutlinedTextField(query, { query = it }, singleLine = true, label = { Text(stringResource(R.string.faq_search)) }, modifier = Modifier.fillMaxWidth())
            // The keys here must equal the category keys above; the "" entry maps to the
            // unfiltered view.
            val tabs = listOf("" to stringResource(R.string.faq_all), "basics" to stringResource(R.string.faq_cat_basics), "practice" to stringResource(R.string.faq_cat_practice),
                "sharing" to stringResource(R.string.faq_cat_sharing), "trouble" to stringResource(R.string.faq_cat_trouble),
                "capture" to stringResource(R.string.faq_cat_capture), "video" to stringResource(R.string.faq_cat_video))
            ChoiceRow(tabs, cat) { cat = it }
            // The "none" hint is not shown in the video tab while its model table is visible.
            if (shown.isEmpty() && (cat != "video" || q.isNotEmpty())) HintText(stringResource(R.string.faq_none))
            // Tableau rétractable des modèles GoPro, affiché dans « Toutes » et « Vidéo » quand aucune recherche n'est active.
            if ((cat.isEmpty() || cat == "video") && q.isEmpty()) {
                // This state is remembered inside a conditional block. Typing a search or
                // switching to another tab drops it from composition, so the card reopens
                // collapsed.
                var camsOpen by remember { mutableStateOf(false) }
                Card(Modifier.fillMaxWidth().clickable { camsOpen = !camsOpen }, shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
                    Column(Modifier.padding(16.dp)) {
                        Row(Modifier.heightIn(min = 28.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.gm_faq_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                            Text(if (camsOpen) "−" else "+", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                        }
                        // The model table is composed only while the card is expanded.
                        if (camsOpen) Column(Modifier.padding(top = 8.dp)) { GoProModelTable(pick = false) }
                    }
                }
            }
            // Réponse-tableau des chronomètres, dans Capture (cat "capture").
            // Masquée quand une autre catégorie est sélectionnée ou quand une recherche est active.
            if ((cat.isEmpty() || cat == "capture") && q.isEmpty()) {
                // Like camsOpen, this state resets to collapsed whenever the block leaves
                // composition.
                var chronoOpen by remember { mutableStateOf(false) }
                Card(Modifier.fillMaxWidth().clickable { chronoOpen = !chronoOpen }, shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
                    Column(Modifier.padding(16.dp)) {
                        Row(Modifier.heightIn(min = 28.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.cm_faq_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                            Text(if (chronoOpen) "−" else "+", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                        }
                        if (chronoOpen) Column(Modifier.padding(top = 8.dp)) { ChronoModelTable() }
                    }
                }
            }
            shown.forEach { item ->
                val open = openQ == item.q || q.isNotEmpty()
                // Tapping the open entry closes it. Tapping another entry replaces the open one,
                // so at most one entry is open outside of search.
                Card(Modifier.fillMaxWidth().clickable { openQ = if (openQ == item.q) null else item.q }, shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
                    Column(Modifier.padding(16.dp)) {
                        Row(Modifier.heightIn(min = 28.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(item.q, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                            Text(if (open) "−" else "+", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                        }
                        AnimatedVisibility(open, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                            Column {
                                Text(item.a, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
                                // Only entries listed in faqImages show an image; the question
                                // text serves as its content description.
                                item.img?.let {
                                    Image(painterResource(it), item.q, Modifier.padding(top = 10.dp).fillMaxWidth().clip(MaterialTheme.shapes.medium), contentScale = ContentScale.FillWidth)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
