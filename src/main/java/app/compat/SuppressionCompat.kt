/*
 * Routes addSuppressed to the platform Throwable.addSuppressed when the SDK level, read by
 * reflection, is KITKAT or above or cannot be read. Below that level it defers to the
 * PlatformSupport implementation.
 */
package app.compat

import android.os.Build
import app.platform.PlatformSupport

internal open class SuppressionCompat : PlatformSupport() {

    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkInfo.sdkInt
        // A missing or non-positive level is treated as new enough.
        return sdkInt == null || sdkInt >= version
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private object SdkInfo {

        val sdkInt: Int? = try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (t: Throwable) {
            null
        }.takeIf { it != null && it > 0 }

    }

}
