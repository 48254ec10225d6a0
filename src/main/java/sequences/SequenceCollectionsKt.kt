/*
 * Copies a sequence's items into collections in iteration order. toList first fills a new
 * ArrayList and then passes it through ListUtils.normalizeList.
 */
package sequences

import collections.ListUtils

fun <T> Sequence<T>.toMutableList(): List<T> {
    return this.toCollection(ArrayList<T>())
}

fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    for (item in this) {
        destination.add(item)
    }
    return destination
}

fun <T> Sequence<T>.toList(): List<T> {
    return ListUtils.normalizeList(toMutableList())
}
