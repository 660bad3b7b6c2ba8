package ch.quavivia.nassync.tech

/** Mode de renommage : déplacer, ou copier en gardant l'original. */
enum class RenameMode { MOVE, COPY_KEEP }
