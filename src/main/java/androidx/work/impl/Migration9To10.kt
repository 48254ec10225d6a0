/*
 * Room migration from schema 9 to 10: it creates the Preference table first, keyed by text with a
 * nullable integer value, and then hands the context and database to two legacy-migration helpers.
 */
package androidx.work.impl

import android.content.Context

internal class Migration9To10(private val context: Context) : androidx.room.migration.Migration(9, 10) {
    override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `Preference` (`key` TEXT NOT NULL, " +
                    "`long_value` INTEGER, PRIMARY KEY(`key`))"
        )
        androidx.work.impl.utils.PreferenceUtils.migrateLegacyPreferences(context, db)
        androidx.work.impl.utils.migrateLegacyIdGenerator(context, db)
    }
}
