package util

object ListUtils {
    /** The position of [item] in [list], or -1 when it is not there (a null item included). */
    fun <T> indexOf(list: List<T>, item: T?): Int = list.indexOf(item)
}
