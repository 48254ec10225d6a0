package app.design

import app.json.structure.Point
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.sqrt

object Settings {
    val videoUrl: String = "https://www.youtube.com/watch?v=HFrEOPXho6g"
    val designTitle: String = "contact@company.example"

    var showSupports: Boolean = false
    var showDimensions: Boolean = false
    var showLoads: Boolean = false
    var showMoments: Boolean = false
    var showDeflections: Boolean = false
    var showAxes: Boolean = false
    var showLabels: Boolean = false
    var showForces: Boolean by ::showLoads
    val showWarnings: Boolean = true

    var frameDesign: Boolean = false
    var beamDesign: Boolean = true

    var autoLoad: Boolean = false
    var loadScale: Double = 0.0
    var resultScale: Double = 0.0
    var showSigns: Boolean = true
    var showHints: Boolean = true
    var showIndex: Boolean = true

    var snapEnabled: Boolean = true
    var autoSave: Boolean = true
    var nodeSize: Int = 2

    /**
     * A fixed locale keeps '.' as the decimal separator whatever the device default is.
     */
    private val locale = Locale("en", "US")

    val designName: String
        get() = when {
            frameDesign -> "FrameDesign"
            else -> "BeamDesign"
        }

    enum class CreateType {
        atText,
        atFormula
    }

    enum class ElementType {
        stHinge,
        stFixed,
        stFixedRoller,
        stInternalHinge,
        stHingeRoller,
        stExtraFemLoc,
        stImposedDeflection,
        stSpring,
        stFixedFree
    }

    enum class ForceType {
        ftForce,
        ftMoment,
        ftDistributed,
        ftTemperature,
        ftElongation
    }

    var reverseAxis: Boolean = true

    enum class LoadCaseType {
        lcPermanent,
        lcVariable
    }

    var exportMode: Boolean = true
    var showNodes: Boolean = false
    var unitsVisible: Boolean = false
    var visibleLabels: Boolean = true
    var snapToGrid: Boolean = false
    var wideLines: Boolean = true
    var zoomEnabled: Boolean = true
    var tooltipsOn: Boolean = true
    var fullScreen: Boolean = true

    var gridStep: Int = 2

    var decimals: Int = 0
    var printMode: Boolean = false

    // Non-zero values above 1e6 or between 1e-10 and 1e-4 in magnitude use scientific notation.
    fun formatNumber(value: Double, digits: Int): String {
        val absValue = value.absoluteValue
        val result = when {
            value == 0.0 -> "%.${digits}f".format(locale, value)
            // Nonzero magnitudes at or below 1e-10 fall through to fixed notation, so 1e-12 with 2
            // digits prints "0.00". Example: 2.5e-5 with 2 digits gives "2.50e-05".
            absValue > 1e6 || (absValue < 1e-4 && absValue > 1e-10) -> "%.${digits}e".format(locale, value)
            else -> "%.${digits}f".format(locale, value)
        }
        return result
    }

    fun formatLatexScientific(value: Double, digits: Int): String {
        // Example: 12345678.0 with 2 digits gives "1.23e+07", then "1.23⋅10^{+07}", then
        // "1.23⋅10^{07}", and finally "1.23⋅10^{7}".
        var result = formatNumber(value, digits)
        if (result.contains("e"))
            result = result.replace("e", "⋅10^{") + "}"
        while (result.contains("⋅10^{+"))
            result = result.replace("⋅10^{+", "⋅10^{")
        while (result.contains("⋅10^{0"))
            result = result.replace("⋅10^{0", "⋅10^{")
        while (result.contains("⋅10^{-0"))
            result = result.replace("⋅10^{-0", "⋅10^{-")
        return result
    }

    fun formatHtmlScientific(value: Double, digits: Int): String {
        // Uses the same steps as formatLatexScientific, so 1.5e-5 with 2 digits ends as
        // "1.50⋅10<sup>-5</sup>".
        var result = formatNumber(value, digits)
        if (result.contains("e"))
            result = result.replace("e", "⋅10<sup>") + "</sup>"
        while (result.contains("<sup>+"))
            result = result.replace("<sup>+", "<sup>")
        while (result.contains("<sup>0"))
            result = result.replace("<sup>0", "<sup>")
        while (result.contains("<sup>-0"))
            result = result.replace("<sup>-0", "<sup>-")
        return result
    }

    var marginSize: Int = 2

    // The value is not stored.
    fun setReserved1(value: Boolean) {}

    // The value is not stored.
    fun setReserved2(value: Boolean) {}

    var gridSize: Int = 2

    /**
     * Accepts a comma as the decimal separator; other non-numeric text throws
     * NumberFormatException.
     */
    fun String.parseDecimal(): Double = replace(",", ".").toDouble()

    // Perpendicular distance from point to the line through lineStart and lineEnd.
    fun pointLineDistance(lineStart: Point, lineEnd: Point, point: Point): Double {
        // If lineStart equals lineEnd, abLength is 0 and the result is NaN.
        val abLength = sqrt((lineEnd.x - lineStart.x) * (lineEnd.x - lineStart.x) + (lineEnd.y - lineStart.y) * (lineEnd.y - lineStart.y))
        // The cross product gives twice the triangle area, and dividing by the base gives the
        // height. Example: line (0,0)-(2,0) and point (1,3) give |0 - 6| / 2 = 3.
        val axbx = (point.x - lineStart.x) * (lineEnd.y - lineStart.y)
        val aybx = (point.y - lineStart.y) * (lineEnd.x - lineStart.x)
        return abs(axbx - aybx) / abLength
    }

    // Display options that StructurePresenter.loadSettings reads from the op_* preferences; each
    // starts at its preference default.
    var showStructure: Boolean = true
    var showResults: Boolean = true
    var showHandDrawing: Boolean = false
    var showDimensionsDetailed: Boolean = false
    var showProfileWidth: Boolean = false
    var showFillResults: Boolean = true
    var showGrid: Boolean = true
    var showBeamNumbers: Boolean = true
    var showMaterial: Boolean = false
    var showSections: Boolean = false
    var showUnitsInDimensionLines: Boolean = true
    var showUnitsInForces: Boolean = true
    var showUnitsInResults: Boolean = false
    var showFileName: Boolean = true
    var defaultTextSize: Double = 10.0

    // Decimals of geometry values as shown and as put into input fields; shown force and result
    // values use decimals.
    var geometryPrecisionDisplay: Int = 2
    var geometryPrecisionInput: Int = 2
    var forcesPrecisionInput: Int = 2

    // Snap points mode: the position picked in the snap points list.
    var snapPointsCount: Int = 0

    // Switches of the results screen that have no preference of their own.
    var showReactions: Boolean = false
    var showStresses: Boolean = false
    var sendAnalytics: Boolean = false

    // Result diagrams each in their own row instead of on top of each other.
    var showResultsStacked: Boolean = false
    // Result diagrams without row titles and baselines.
    var compactView: Boolean = false
    var loadsSelectable: Boolean = true
    var isSelectable: Boolean = true
    var hideScaleBars: Boolean = false
    // Beams outside the drawn area are left out.
    var showBeamOverlap: Boolean = false
    var diagramLineWidth: Double = 1.0
    // Text size of the grid coordinates, in pixel sizes.
    var gridFontScale: Double = 10.0

    // Reverse the sign of the moment (A), shear (B) and normal force (C) results.
    var isFlipA: Boolean = false
    var isFlipB: Boolean = false
    var isFlipC: Boolean = false

    // Diagram sign conventions; a sign that differs from its default draws the diagram the other
    // way round.
    var momentSign: Int = 1
    val momentSignDefault: Int = 1
    var shearSign: Int = 1
    val shearSignDefault: Int = 1
    var normalSign: Int = 1
    val normalSignDefault: Int = 1

    fun format(value: Double, digits: Int): String = formatNumber(value, digits)

    fun formatInteger(value: Int, digits: Int): String = formatNumber(value.toDouble(), digits)

    fun parseNumber(text: String): Double = text.parseDecimal()

    // Other names under which callers read the precisions and the unit switch of the results.
    val valueUnit: Int
        get() = geometryPrecisionDisplay
    val fineFormat: Int
        get() = geometryPrecisionDisplay
    val numberUnit: Int
        get() = decimals
    val coarseFormat: Int
        get() = decimals

    val showUnits: Boolean
        get() = showUnitsInResults
}
