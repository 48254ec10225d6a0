package androidx.work.impl

import android.content.Context

internal class f0_2(private val context: Context) : e1.b_2(9, 10) {
    override fun a(db: g1.g_2) {
        db.l(
            "CREATE TABLE IF NOT EXISTS `Preference` (`key` TEXT NOT NULL, " +
                    "`long_value` INTEGER, PRIMARY KEY(`key`))"
        )
        // The Preference table already exists when these run on the same database.
        u1.m_2.c(context, db)
        u1.h_2.c(context, db)
    }
}
