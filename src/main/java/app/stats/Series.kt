package app.stats

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Represents a set of sample data from one channel. The series stores data samples, endpoint values, minimum and maximum values (and
 * their position as a fraction 0.0 to 1.0 of the samples series), as well as scale, dimension, scale kind and precision.
 */
class Series
/**
 * Creates a new series with the specified parameters.
 * @param size the size of the series, in samples
 * @param scale the scale factor of the series
 * @param dimension the unit label of the values
 * @param scaleKind the kind of scale
 * @param precision the precision of the series
 */
(
    private val size: Int,
    val scale: Double,
    val dimension: String,
    val scaleKind: Int,
    val precision: Int
) {
    fun setSample(index: Int, value: Double) {
        samples[index] = value
        // Uses >= so ties move the position to the latest index; with size 1 the position divides
        // by zero.
        if (value >= maxValue) {
            maxValue = value
            maxPosition = index.toDouble() / (size - 1).toDouble()
        }
        if (value <= minValue) {
            minValue = value
            minPosition = index.toDouble() / (size - 1).toDouble()
        }
    }

    // Takes the first series' start and the last series' end, so the list must be non-empty and in
    // order.
    fun mergeFrom(fromResultSets: List<Series>) {
        startValue = fromResultSets[0].startValue
        endValue = fromResultSets[fromResultSets.size - 1].endValue
        for (resultSet in fromResultSets) {
            // A tie takes the later series' position.
            if (resultSet.minValue <= minValue) {
                minValue = resultSet.minValue
                minPosition = resultSet.minPosition
            }
            if (resultSet.maxValue >= maxValue) {
                maxValue = resultSet.maxValue
                maxPosition = resultSet.maxPosition
            }
        }
    }

    /**
     * Gets the positions where the samples touch or cross zero, interpolated linearly between neighbouring samples.
     *
     * @return the list of all zero-crossings as 0.0 to 1.0
     */
    val zeroCrossings: List<Double>
        get() {
            val zeros = mutableListOf<Double>()
            // Sentinel is replaced before use because the crossing branch needs i > 0.
            var previous = 1e99
            var current: Double
            for (i in samples.indices) {
                current = samples[i]
                if (current == 0.0) {
                    zeros.add(i.toDouble() / (samples.size - 1).toDouble())
                } else if (i > 0 && ((previous < 0.0 && current > 0.0) || (previous > 0.0 && current < 0.0))) {
                    // Samples are one index apart, so the slope is the plain difference.
                    val slope = (current - previous) / 1.0
                    // Example: previous -1, current 3 at i 5 of 11 samples gives (4 + 0.25) / 10 =
                    // 0.425.
                    zeros.add(((i - 1) + -previous / slope) / (samples.size - 1))
                }
                previous = current
            }
            return zeros
        }

    var startValue = 0.0
    var endValue = 0.0

    // Bounds start inverted so the first sample sets both min and max.
    var minValue = 1e12
        private set
    var maxValue = -1e12
        private set

    var minPosition = 0.0
        private set
    var maxPosition = 0.0
        private set

    // Captured on first read, so later samples or merges do not change it.
    private val maxAbsLazy = lazy { max(abs(maxValue), abs(minValue)) }
    // largest absolute bound, computed once on first access
    val maxAbs: Double by maxAbsLazy

    val samples = DoubleArray(size)
    val values get() = samples
    val extremum get() = maxAbs
    val ratio get() = maxValue

    // Unlike mergeFrom, this leaves positions and endpoint values untouched.
    fun mergeBounds(anEntry: Series) {
        minValue = min(minValue, anEntry.minValue)
        maxValue = max(maxValue, anEntry.maxValue)
    }
}
