package com.example.pitbox

object Merge {
    /** Union par id, la version la plus récente (updatedAt) l'emporte ; une
     *  suppression au moins aussi récente que la fiche l'écarte. */
    fun merge(a: PitData, b: PitData): PitData {
        // Each id keeps the later of the two deletion times.
        val del = LinkedHashMap<String, Long>()
        (a.deleted.keys + b.deleted.keys).forEach { del[it] = maxOf(a.deleted[it] ?: 0L, b.deleted[it] ?: 0L) }
        return PitData(col(a.cars, b.cars, del, { it.id }, { it.updatedAt }),
            col(a.tyreSets, b.tyreSets, del, { it.id }, { it.updatedAt }),
            col(a.days, b.days, del, { it.id }, { it.updatedAt }),
            col(a.sessions, b.sessions, del, { it.id }, { it.updatedAt }),
            col(a.expenses, b.expenses, del, { it.id }, { it.updatedAt }), del)
    }

    private fun <T> col(l1: List<T>, l2: List<T>, del: Map<String, Long>, id: (T) -> String, ts: (T) -> Long): List<T> {
        val m = LinkedHashMap<String, T>()
        l1.forEach { m[id(it)] = it }
        l2.forEach { x ->
            val e = m[id(x)]
            // The comparison is strict, so on equal updatedAt the version from l1 stays.
            if (e == null || ts(x) > ts(e)) {
                // Version plus récente d'un autre appareil remplaçant une fiche différente : journalisée.
                if (e != null && e != x)
                    RunLog.d("synchro", "Fiche ${id(x).take(8)} : version plus récente d'un autre appareil gardée")
                m[id(x)] = x
            }
        }
        // A record is dropped when its deletion is at least as recent as the record, because ts ≤
        // d fails the check.
        return m.values.filter { val d = del[id(it)]; d == null || ts(it) > d }
    }
}
