package androidx.work.impl

import android.content.Context
import java.io.File

internal object a_2 {
    /**
     * Returns the app directory that Android's automatic backup leaves out.
     */
    fun a(context: Context): File {
        return context.noBackupFilesDir
    }
}
