package com.example.pitbox

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

object DevModeKt {

    private fun updateEtat(n: Int, e: String, lot: String): Int = DevMode.setEtat(n, e, lot)

    @Composable
    private fun FlowRowScope.FeedbackChips(models: MutableState<List<String>>, reply: MutableState<String>) {
        for (m in feedbackDetailModels(models)) {
            // Keyed on the chip text, so each chip keeps the same click handler across
            // recompositions.
            val onClick = remember(m) { { appendFeedbackChip(m, reply) } }
            FilterChip(
                selected = false,
                onClick = onClick,
                label = { FeedbackChipLabel(m) },
            )
        }
    }

    // Appends the chip text to the reply, separated by a space, capped at 4000 characters.
    private fun appendFeedbackChip(m: String, reply: MutableState<String>) =
        setFeedbackReply(reply, (feedbackReply(reply).trimEnd() + (if (feedbackReply(reply).isBlank()) "" else " ") + m).take(4000))

    @Composable
    private fun FeedbackChipLabel(m: String) {
        // Only the label is shortened; a 45-character model shows 40 characters plus "…", while
        // the click still appends the full text.
        Text(m.take(40) + if (m.length > 40) "…" else "")
    }

    /**
     * Typed input is capped at the same 4000 characters as chip appends.
     */
    private fun feedbackReplyChanged(reply: MutableState<String>, it: String) = setFeedbackReply(reply, it.take(4000))

    @Composable
    private fun FeedbackCounter(reply: MutableState<String>) {
        Text("${feedbackReply(reply).length} / 4000")
    }

    private fun sendFeedback(
        reply: MutableState<String>, n: Int, scope: CoroutineScope,
        sent: String, fail: String, msg: MutableState<String>, changed: MutableState<Boolean>,
    ) {
        // Read into a local before the reply is cleared below, so the lambda sends the text as it
        // was at send time, not the emptied state.
        val r = feedbackReply(reply)
        feedbackDetailAct(scope, sent, fail, msg, changed) { feedbackReplyResult(n, r) }
        setFeedbackReply(reply, "")
    }

    private fun feedbackReplyResult(n: Int, r: String): Int = DevMode.reply(n, r)

}
