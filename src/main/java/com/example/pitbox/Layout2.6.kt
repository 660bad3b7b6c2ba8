package com.example.pitbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/** Lupen-Knopf, der den Suchdialog oeffnet. */
@Composable
internal fun SearchButton() {
	var open by remember { mutableStateOf(false) }
	IconButton(onClick = { open = true }) {
		Icon(Icons.Filled.Search, stringResource(R.string.search))
	}
	// The dialog's onClose resets the flag, so it can be reopened.
	if (open) SearchDialog { open = false }
}

/** Suchdialog: Treffer in den Daten, passende sichtbare Karten und deren Unterpunkte. */
@Composable
internal fun SearchDialog(onClose: () -> Unit) {
	// Passed as a MutableState so SearchDialogBody can edit the query directly.
	val q = remember { mutableStateOf("") }
	// Formatted with 0 only so the text before the number can be cut out; substringBefore cuts at
	// the first "0" in the string.
	val tn = stringResource(R.string.session_title, 0)
	// Nur der Textteil vor der Nummer, z. B. "Session" aus "Session 0".
	val sesTag = tn.substringBefore("0").trim()
	val query = q.value
	// Recomputed only when the query or Repo.data changes.
	val hits = remember(query, Repo.data)  {
		 Search.find(q.value, Repo.data, { "$sesTag $it" })
	}
	val res = LocalContext.current.resources
	// Sichtbare Karten, deren Titel oder Stichwort zur Eingabe passt.
	val cards = remember(q.value, Folds.shown.toMap()) {
		Folds.shown.entries
			.filter { (key, value) ->
				CardSearch.matches(q.value, value, CardSearch.KW[key]?.let { res.getString(it) } ?: "")
			}
			.map { it.key to it.value }
	}
	// Unterpunkte sichtbarer Karten, deren Titel oder Stichwort zur Eingabe passt.
	val subs = remember(q.value, Folds.shown.toMap()) {
		// Subitems of hidden cards are left out even when they match.
		CardSearch.SUBS.filter {
			it.card in Folds.shown.keys &&
				CardSearch.matches(q.value, res.getString(it.title), res.getString(it.kw))
		}
	}
	AlertDialog(
		onDismissRequest =  onClose,
		confirmButton = { TextButton(onClick = onClose)  { Text(stringResource(R.string.close)) } },
		title = { Text(stringResource(R.string.search)) },
		text  = {
			SearchDialogBody(hits, cards, subs, onClose, q)
		},
	)
}
