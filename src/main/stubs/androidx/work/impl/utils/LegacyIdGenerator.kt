// Stub: stand-in for androidx.work.impl.utils.migrateLegacyIdGenerator (IdGenerator.kt), which is
// internal to work-runtime.
package androidx.work.impl.utils

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Moves the next job and alarm ids from the old shared preferences into the Preference table,
 * then clears those preferences.
 */
fun migrateLegacyIdGenerator(context: Context, db: SupportSQLiteDatabase) {
    val preferences = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
    // Runs only while an old key remains; after the clear below, later calls do nothing.
    if (preferences.contains(NEXT_JOB_SCHEDULER_ID_KEY) || preferences.contains(NEXT_ALARM_MANAGER_ID_KEY)) {
        // A missing key moves as 0.
        val nextJobId = preferences.getInt(NEXT_JOB_SCHEDULER_ID_KEY, 0)
        val nextAlarmId = preferences.getInt(NEXT_ALARM_MANAGER_ID_KEY, 0)
        db.beginTransaction()
        try {
            db.execSQL(PreferenceUtils.INSERT_PREFERENCE, arrayOf<Any>(NEXT_JOB_SCHEDULER_ID_KEY, nextJobId))
            db.execSQL(PreferenceUtils.INSERT_PREFERENCE, arrayOf<Any>(NEXT_ALARM_MANAGER_ID_KEY, nextAlarmId))
            // Cleared inside the transaction: if an insert throws, the preferences keep their ids
            // for the next try.
            preferences.edit().clear().apply()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
