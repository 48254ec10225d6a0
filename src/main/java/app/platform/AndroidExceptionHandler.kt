/*
 * Coroutine exception handler that, only on API 26 and 27, passes the exception to the pre-handler
 * returned by Thread.getUncaughtExceptionPreHandler, which it finds by reflection; on other
 * versions it does nothing.
 */
package app.platform

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AndroidExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    /**
     * Holds this until the lookup has run; afterwards it caches the found method or null, so later
     * calls skip the reflection.
     */
    @Volatile
    private var preHandler: Any? = this

    private fun findPreHandler(): Method?  {
        preHandler.let { preHandler -> if (preHandler !== this) return preHandler as Method? }
        return try {
            Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler").let {
                // Only a public static method is accepted, because it is invoked with a null
                // receiver.
                if (Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers)) it else null
            }
        } catch (t: Throwable) {
            null
        }.also { preHandler = it }
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.O_MR1) {
            (findPreHandler()?.invoke(null) as? Thread.UncaughtExceptionHandler)?.apply {
                uncaughtException(Thread.currentThread(), exception)
            }
        }
    }
}
