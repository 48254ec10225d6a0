// Stub: stand-in for kotlin.collections.optimizeReadOnlyList, which is internal to the Kotlin
// standard library.
package collections

object ListUtils {
    /**
     * Empty and one-element lists are replaced by the compact read-only ones; longer lists are
     * returned as they are.
     */
    fun <T> normalizeList(list: List<T>): List<T> = when (list.size) {
        0 -> emptyList()
        // The one element goes into an immutable list; later changes to the source do not show.
        1 -> listOf(list[0])
        else -> list
    }
}
