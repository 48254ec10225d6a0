/*
 * Bundles sixteen series of equal length, each built with its own scale factor, unit label and two
 * integer settings taken from Settings and Colors. The same series are also reachable through two
 * sets of aliases. Merging another group widens the min and max bounds of fifteen series: every
 * one except gray. Samples, endpoint values and scale settings stay as they were.
 */
package app.stats

import app.json.structure.Units
import app.design.Colors
import app.design.Settings

/**
 * A wrapper for a set of `Series` objects, one for each result channel.
 */
class ResultGroup
/**
 * Allocates a new group of series for results.
 * @param size the size of each series
 */
    (size: Int) {
    // The position series has scale 1.0, an empty unit label and 0 as its last argument, unlike
    // the result channels, which pass a Colors value there.
    val gray: Series = Series(size, 1.0, "", Settings.geometryPrecisionDisplay, 0)
    val redA: Series = Series(size, Units.kiloMomentFactor, Units.kiloMomentLabel, Settings.decimals, Colors.colorResultsM)
    val greenA: Series = Series(size, Units.stressFactor, Units.stressLabel, Settings.decimals, Colors.colorResultsM)
    val blueA: Series = Series(size, 1.0, Units.dimensionlessLabel, Settings.decimals, Colors.colorResultsM)
    val redB: Series = Series(size, Units.kiloForceFactor, Units.kiloForceLabel, Settings.decimals, Colors.colorResultsV)
    val greenB: Series = Series(size, Units.stressFactor, Units.stressLabel, Settings.decimals, Colors.colorResultsV)
    val blueB: Series = Series(size, 1.0, Units.dimensionlessLabel, Settings.decimals, Colors.colorResultsV)
    val redC: Series = Series(size, Units.kiloForceFactor, Units.kiloForceLabel, Settings.decimals, Colors.colorResultsN)
    val greenC: Series = Series(size, Units.stressFactor, Units.stressLabel, Settings.decimals, Colors.colorResultsN)
    val blueC: Series = Series(size, 1.0, Units.dimensionlessLabel, Settings.decimals, Colors.colorResultsN)
    // redD takes the stress factor and label but the same Colors value as redA and greenA.
    val redD: Series = Series(size, Units.stressFactor, Units.stressLabel, Settings.decimals, Colors.colorResultsM)
    val blueD: Series = Series(size, 1.0, Units.dimensionlessLabel, Settings.decimals, Colors.colorResultsM)
    // The luminance series is scaled and labelled as an angle.
    val luminance: Series = Series(size, Units.angleFactor, Units.angleLabel, Settings.decimals, Colors.colorResultsPhi)
    // The three curve series all use 1000 times the millimetre factor and differ only in the
    // Colors value passed.
    val curveOne: Series = Series(size, 1000 * Units.millimeterFactor, Units.millimeterLabel, Settings.geometryPrecisionDisplay, Colors.colorResultsUx)
    val curveTwo: Series = Series(size, 1000 * Units.millimeterFactor, Units.millimeterLabel, Settings.geometryPrecisionDisplay, Colors.colorResultsUz)
    val curveThree: Series = Series(size, 1000 * Units.millimeterFactor, Units.millimeterLabel, Settings.geometryPrecisionDisplay, Colors.colorResultsUtot)

    // the channels under the names of what they hold
    val positions get() = gray
    // Each alias returns the stored object itself, so writing samples through moment also fills
    // redA.
    val moment get() = redA
    val shear get() = redB
    val normal get() = redC
    val momentStress get() = greenA
    val shearStress get() = greenB
    val normalStress get() = greenC
    val totalStress get() = redD
    val rotation get() = luminance
    val deflectionX get() = curveOne
    val deflectionZ get() = curveTwo
    val deflection get() = curveThree
    val momentMarkers get() = blueA
    val shearMarkers get() = blueB
    val normalMarkers get() = blueC
    val totalStressMarkers get() = blueD

    // These short names overlap the ones above: stressM and momentStress both return greenA, and
    // phi and rotation both return luminance.
    val stressM get() = greenA
    val tau get() = greenB
    val stressN get() = greenC
    val stressTotal get() = redD
    val phi get() = luminance
    val deltaX get() = curveOne
    val deltaZ get() = curveTwo
    val deltaTotal get() = curveThree
    val momentCheck get() = blueA
    val shearCheck get() = blueB
    val normalCheck get() = blueC
    val totalCheck get() = blueD

    // Has the same effect as calling mergeBounds directly.
    fun mergeFrom(other: ResultGroup) = mergeBounds(other)

    // Each series takes the smaller minimum and the larger maximum of the pair. Only the bounds
    // are read, so the groups may differ in size. For example, a redA range of -2..5 merged with
    // -4..3 becomes -4..5. gray is left out, so its bounds come only from its own samples.
    fun mergeBounds(myResultSet: ResultGroup) {
        redA.mergeBounds(myResultSet.redA)
        redB.mergeBounds(myResultSet.redB)
        redC.mergeBounds(myResultSet.redC)

        greenA.mergeBounds(myResultSet.greenA)
        greenB.mergeBounds(myResultSet.greenB)
        greenC.mergeBounds(myResultSet.greenC)

        redD.mergeBounds(myResultSet.redD)
        luminance.mergeBounds(myResultSet.luminance)

        curveOne.mergeBounds(myResultSet.curveOne)
        curveTwo.mergeBounds(myResultSet.curveTwo)
        curveThree.mergeBounds(myResultSet.curveThree)

        blueA.mergeBounds(myResultSet.blueA)
        blueB.mergeBounds(myResultSet.blueB)
        blueC.mergeBounds(myResultSet.blueC)
        blueD.mergeBounds(myResultSet.blueD)
    }
}
