/*
 * Returns the context's no-backup files directory, which Android excludes from backups.
 */
package androidx.work.impl

import android.content.Context
import java.io.File

internal object NoBackupDir {
    fun get(context: Context): File {
        return context.noBackupFilesDir
    }
}
