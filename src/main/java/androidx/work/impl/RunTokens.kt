/*
 * Holds one RunToken per generational work id under one lock: tokenFor creates it on first request
 * and returns the same token after, and remove drops tokens by exact id or by work spec id across
 * generations.
 */
package androidx.work.impl

import androidx.work.impl.model.generationalId

internal class RunTokens {
    private val lock = Any()
    private val runs: MutableMap<androidx.work.impl.model.WorkGenerationalId, RunToken> = LinkedHashMap()

    fun contains(id: androidx.work.impl.model.WorkGenerationalId): Boolean {
        synchronized(lock) {
            return id in runs
        }
    }

    fun remove(id: androidx.work.impl.model.WorkGenerationalId): RunToken? {
        synchronized(lock) {
            return runs.remove(id)
        }
    }

    fun remove(workSpecId: String): List<RunToken> {
        synchronized(lock) {
            // filterKeys copies the matches, so the removals below never touch the map being
            // iterated.
            val keys = runs.filterKeys { it.workSpecId == workSpecId }
            keys.keys.forEach { runs.remove(it) }
            return keys.values.toList()
        }
    }

    fun tokenFor(id: androidx.work.impl.model.WorkGenerationalId) = synchronized(lock) {
        runs.getOrPut(id) { RunToken(id) }
    }

    fun tokenFor(spec: androidx.work.impl.model.WorkSpec) = tokenFor(spec.generationalId())
}
