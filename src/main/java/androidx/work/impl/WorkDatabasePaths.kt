package androidx.work.impl

internal object WorkDatabasePaths {
    private val TAG: String = androidx.work.Logger.tagWithPrefix("WrkDbPathHelper")

    // Suffixes of the extra files SQLite keeps next to a database file.
    private val DATABASE_EXTRA_FILES: Array<String> = arrayOf("-journal", "-shm", "-wal")

    /**
     * Returns the shared array itself, so callers must not change it.
     */
    @JvmStatic
    fun databaseExtraFiles(): Array<String> = DATABASE_EXTRA_FILES

    @JvmStatic
    fun tag(): String = TAG
}
