package app.drawing

import model.ErrorKeys

/**
 * The state that a load case's calculation reports while it runs: its progress in percent, a
 * flag that stops it, and its error texts, which come from the painter.
 */
class CalculationState(private val painter: Painter) {
    /**
     * Volatile because the calculation thread writes these values while the main thread reads
     * them, and the reverse for the cancel flag.
     */
    @Volatile var progress = 0
        private set
    @Volatile private var cancelled = false

    fun setProgress(percent: Int) {
        progress = percent
    }

    fun isCancelled(): Boolean = cancelled

    fun setCancelled(value: Boolean) {
        cancelled = value
    }

    fun getString(key: ErrorKeys): String = painter.getErrorMessage(key)
}
