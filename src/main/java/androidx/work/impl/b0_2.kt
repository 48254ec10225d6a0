package androidx.work.impl

internal object b0_2 {
    private val a: String = androidx.work.Logger.tagWithPrefix("WrkDbPathHelper")

    // Suffixes of the extra files SQLite keeps next to a database file.
    private val b: Array<String> = arrayOf("-journal", "-shm", "-wal")

    /**
     * Returns the shared array itself, so callers must not change it.
     */
    @JvmStatic
    fun a(): Array<String> = b

    @JvmStatic
    fun b(): String = a
}
