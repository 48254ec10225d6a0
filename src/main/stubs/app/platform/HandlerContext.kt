// Stub: stand-in for kotlinx.coroutines.android.HandlerContext, which is internal to
// kotlinx-coroutines-android; MainDispatcherBase is sealed, so its subclass lives in this package.
package app.platform

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Runs blocks on the handler's thread. Its immediate form runs them at once when already there.
 */
internal class HandlerContext private constructor(
    private val handler: Handler,
    private val invokeImmediately: Boolean
) : MainDispatcherBase() {

    constructor(handler: Handler) : this(handler, false)

    /**
     * Built once; the immediate form shares the handler and is its own immediate.
     */
    override val immediate: HandlerContext =
        if (invokeImmediately) this else HandlerContext(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable {
            // The block already runs on the handler thread, so the continuation resumes there
            // without another post.
            with(continuation) { resumeUndispatched(Unit) }
        }
        // Android cannot post with a very long delay.
        handler.postDelayed(block, timeMillis.coerceAtMost(Long.MAX_VALUE / 2))
        // Cancelling removes the pending post, so a cancelled continuation is never resumed.
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
