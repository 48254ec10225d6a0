/*
 * Builds a main-looper Handler whose messages can be asynchronous, and from it a main dispatcher
 * created once when the object initialises; any failure there leaves the dispatcher null instead
 * of failing initialisation.
 */
package app.platform

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainThreadHandler {
    private val mainDispatcher: MainDispatcherBase? = try {
        HandlerContext(createMainHandler(Looper.getMainLooper(), true))
    } catch (t: Throwable) {
        null
    }

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Returns a plain handler when async is not wanted or below API 16. From API 28 it uses
     * Handler.createAsync through reflection, and errors from that call propagate. In between it
     * tries the three-argument constructor with async=true and falls back to a plain handler if
     * that constructor is not found.
     */
    fun createMainHandler(mainLooper: Looper, async: Boolean): Handler = when {
        !async || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN -> Handler(mainLooper)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
            Handler::class.java.getDeclaredMethod(
                "createAsync", Looper::class.java
            ).invoke(null, mainLooper) as Handler
        else -> try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java, Handler.Callback::class.java, Boolean::class.java
            ).newInstance(mainLooper, null, true)
        } catch (e: NoSuchMethodException) {
            Handler(mainLooper)
        }
    }
}
