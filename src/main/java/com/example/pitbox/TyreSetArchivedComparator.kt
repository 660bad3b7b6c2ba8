package com.example.pitbox

/** Les pneus archivés vont en bas, le reste de l'ordre inchangé. */
class TyreSetArchivedComparator<T> : Comparator<TyreSet> {
    /**
     * false sorts before true, so archived sets go last. Sets with the same flag compare equal, so
     * a stable sort keeps their order.
     */
    override fun compare(a: TyreSet, b: TyreSet) =
        compareValues(a.archived, b.archived)
}
