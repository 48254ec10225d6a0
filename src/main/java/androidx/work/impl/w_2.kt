package androidx.work.impl

import androidx.work.impl.model.generationalId

internal class w_2 {
    private val a = Any()
    private val b: MutableMap<androidx.work.impl.model.WorkGenerationalId, v_2> = LinkedHashMap()

    fun a(id: androidx.work.impl.model.WorkGenerationalId): Boolean {
        synchronized(a) {
            return id in b
        }
    }

    fun b(id: androidx.work.impl.model.WorkGenerationalId): v_2? {
        synchronized(a) {
            return b.remove(id)
        }
    }

    fun c(workSpecId: String): List<v_2> {
        synchronized(a) {
            val keys = b.filterKeys { it.workSpecId == workSpecId }
            // Removal walks the filtered copy, so the map is never changed mid-iteration.
            keys.keys.forEach { b.remove(it) }
            return keys.values.toList()
        }
    }

    /**
     * Repeat calls share one entry; a new one is made only for unseen ids.
     */
    fun d(id: androidx.work.impl.model.WorkGenerationalId) = synchronized(a) {
        b.getOrPut(id) { v_2(id) }
    }

    fun e(spec: androidx.work.impl.model.WorkSpec) = d(spec.generationalId())
}
