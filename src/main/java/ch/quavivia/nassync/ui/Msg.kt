package ch.quavivia.nassync.ui

/** A status line: its kind, a string resource and that resource's format arguments. */
data class Msg(val kind: Kind, val res: Int, val args: List<Any> = emptyList()) {
    enum class Kind { OK, WARN, ERR, INFO }
}
