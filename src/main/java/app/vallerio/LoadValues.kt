package app.vallerio

/**
 * The values of a load, in the shape of [Extent]: the start and end values, the top and bottom
 * temperatures and the elongation. They start at zero, so callers set them before
 * temperatureDifference or referenceTemperature mean anything.
 */
open class LoadValues {
    var startValue = 0.0
    var startTemperature = 0.0
    var endTemperature = 0.0
    var endValue = 0.0
    /**
     * elongation starts at 0.1, not zero; margin reads and writes this same value.
     */
    var elongation = 0.1

    // the same values under the names the structure file and the load editor use
    var size by ::startValue
    var size2 by ::endValue
    var tempTop by ::startTemperature
    var tempBottom by ::endTemperature
    /**
     * minY and maxY are the start and end values; maxX is the top temperature and minX the bottom
     * one.
     */
    var minY by ::startValue
    var maxY by ::endValue
    var maxX by ::startTemperature
    var minX by ::endTemperature
    var margin by ::elongation
    var topTemperature by ::startTemperature
    var bottomTemperature by ::endTemperature
    var temperatureTop by ::startTemperature
    var temperatureBottom by ::endTemperature

    /**
     * Example: top 30 and bottom 10 give a difference of 20 and a reference of 20.
     */
    val temperatureDifference: Double
        get() = startTemperature - endTemperature
    val referenceTemperature: Double
        get() = (startTemperature + endTemperature) / 2
}
