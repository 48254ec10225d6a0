/*
 * Holds the app's colours as process-wide state in one Kotlin object, each a packed 0xRRGGBB Int
 * with a zero top byte. The var entries can be reassigned at run time and every reader sees the
 * new value, while the val entries stay fixed. Several vars start at the same value as a val
 * (textColor and darkGray, for instance), but they are separate fields, so reassigning one leaves
 * the other unchanged.
 */
package app.design

object Colors {
    var textColor: Int = 0x646464
    val mediumGray: Int = 0xBEBEBE
    val darkGray: Int = 0x646464
    val lightGray: Int = 0xCCCCCC
    private val green: Int = 0x008000
    private val slateBlue: Int = 0x6A5ACD
    var strokeColor: Int = 0x646464
    var positiveColor: Int = 0x64AA32
    var highlightColor: Int = 0x64AA32
    var markerColor: Int = 0x64AA32
    var disabledColor: Int = 0xBEBEBE
    var outlineColor: Int = 0xBEBEBE
    var shadowColor: Int = 0xBEBEBE
    var hintColor: Int = 0xBEBEBE
    var confirmColor: Int = 0x008000
    var secondaryColor: Int = 0x6A5ACD
    private val magenta: Int = 0xFF00FF
    var primaryColor: Int = 0x6A5ACD
    var borderColor: Int = 0xCCCCCC
    var warningColor: Int = 0xFF0000
    var accentColor: Int = 0xE66C2C
    var selectionColor: Int = 0xFF00FF
    var fillAlpha: Int = 0x000032
    var gridColor: Int = 0xBEBEBE
    var foregroundColor: Int = 0x646464
    var labelColor: Int = 0xBEBEBE
    var backgroundColor: Int = 0xFFFFFF
    /**
     * Fixed pure white, red and black in the same packed format; the lower-case hex digits make no
     * difference to the value.
     */
    val colorWhite: Int = 0xffffff
    val colorRed: Int = 0xff0000
    val colorBlack: Int = 0x000000

    /**
     * The rest of the palette that ThemeState.loadColorPreferences reads from the op_color*
     * preferences. The greys start at the light-mode values ThemeState.applyDarkColors writes.
     */
    var colorProfile: Int = 0x6A5ACD
    var colorSupports: Int = 0x646464
    var colorNodes: Int = 0x646464
    var colorForces: Int = 0xE66C2C
    var colorDimensionlines: Int = 0x646464
    var colorResultsM: Int = 0xD62728
    var colorResultsV: Int = 0x1F77B4
    var colorResultsN: Int = 0x2CA02C
    var colorResultsUx: Int = 0x9467BD
    var colorResultsUz: Int = 0x8C564B
    var colorResultsUtot: Int = 0x17BECF
    var colorResultsPhi: Int = 0xBCBD22
    var colorResultsRx: Int = 0xE377C2
    var colorResultsRz: Int = 0x20B2AA
    var colorResultsRmx: Int = 0x646464
    var colorAnnotations: Int = 0x646464
    var colorFormulas: Int = 0x646464
    /**
     * The axis colours are val, so unlike the themeable entries above they cannot be changed at
     * run time.
     */
    val xAxisColor: Int = 0xFF0000
    val zAxisColor: Int = 0x0080FF
}
