/*
 * Copies a collection's elements into an array by iterating rather than trusting size. It
 * allocates size slots, trims the array if the iterator ends early, and grows it by about half if
 * the iterator yields more, capping near Int.MAX_VALUE. The one-argument form returns a shared
 * empty array when nothing is yielded. The two-argument form fills the caller's array when it is
 * large enough, setting the slot after the last element to null; otherwise it allocates an array
 * of the same component type.
 */
@file:JvmName("CollectionToArray")

package c8

private val EMPTY: Array<Any?> = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var i = 0
            while (true) {
                val next = i + 1
                result[i] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // the collection yielded more elements than its size: grow by half
                    var newSize = (next * 3 + 1) ushr 1
                    // (next * 3 + 1) ushr 1 gives 6 for next = 4; a result that has passed the Int
                    // range ends up at most next, so it is capped at 2147483645, and
                    // OutOfMemoryError is thrown once that size is reached.
                    if (newSize <= next) {
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // fewer elements than its size: trim
                    return result.copyOf(next)
                }
                i = next
            }
        }
    }
    return EMPTY
}

@Suppress("UNCHECKED_CAST")
fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    // A null target array is rejected before the collection is read.
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) {
            // An empty result is signalled by a null in slot 0 when the array has room.
            array[0] = null
        }
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }
    var result: Array<Any?> = if (size <= array.size) {
        array
    } else {
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        val next = i + 1
        result[i] = iterator.next()
        if (next >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }
            // the collection yielded more elements than its size: grow by half
            var newSize = (next * 3 + 1) ushr 1
            if (newSize <= next) {
                if (next >= 2147483645) {
                    throw OutOfMemoryError()
                }
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            if (result === array) {
                // mark the end of the copied elements in the caller's array
                array[next] = null
                return array
            }
            return result.copyOf(next)
        }
        i = next
    }
}
