package androidx.work.impl

internal class w_2 {
    private val a = Any()
    private val b: MutableMap<t1.m_2, v_2> = LinkedHashMap()

    fun a(id: t1.m_2): Boolean {
        synchronized(a) {
            return id in b
        }
    }

    fun b(id: t1.m_2): v_2? {
        synchronized(a) {
            return b.remove(id)
        }
    }

    fun c(workSpecId: String): List<v_2> {
        synchronized(a) {
            val keys = b.filterKeys { it.b() == workSpecId }
            // Removal walks the filtered copy, so the map is never changed mid-iteration.
            keys.keys.forEach { b.remove(it) }
            return keys.values.toList()
        }
    }

    /**
     * Repeat calls share one entry; a new one is made only for unseen ids.
     */
    fun d(id: t1.m_2) = synchronized(a) {
        b.getOrPut(id) { v_2(id) }
    }

    fun e(spec: t1.t_2) = d(t1.w_2.a(spec))
}
