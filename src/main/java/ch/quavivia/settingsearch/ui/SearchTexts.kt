package ch.quavivia.settingsearch.ui

/** All texts the picker shows. */
class SearchTexts(
    val back: String,
    val title: String,
    val hint: String,
    val start: String,
    val none: String,
    /** Result-count label for the given count. */
    val results: (count: Int) -> String,
    /** Message about Expert mode. */
    val expertMsg: String,
    /** Badge for Expert settings. */
    val expertTag: String,
    /** Heading above the recent searches. */
    val recentTitle: String,
    /** Label of the action that clears recent searches. */
    val recentClear: String,
)
