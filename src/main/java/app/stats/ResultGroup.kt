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
    // Scale, unit label, scale kind and precision are fixed per channel here; scale kind is read
    // from Settings once, at allocation.
    val gray: Series = Series(size, 1.0, "", Settings.baseScaleKind(), 0)
    val redA: Series = Series(size, Units.redAScale, Units.redADimension, Settings.channelScaleKind(), Colors.groupA)
    val greenA: Series = Series(size, Units.greenScale, Units.greenDimension, Settings.channelScaleKind(), Colors.groupA)
    val blueA: Series = Series(size, 1.0, Units.blueDimension, Settings.channelScaleKind(), Colors.groupA)
    val redB: Series = Series(size, Units.redScale, Units.redDimension, Settings.channelScaleKind(), Colors.groupB)
    val greenB: Series = Series(size, Units.greenScale, Units.greenDimension, Settings.channelScaleKind(), Colors.groupB)
    val blueB: Series = Series(size, 1.0, Units.blueDimension, Settings.channelScaleKind(), Colors.groupB)
    val redC: Series = Series(size, Units.redScale, Units.redDimension, Settings.channelScaleKind(), Colors.groupC)
    val greenC: Series = Series(size, Units.greenScale, Units.greenDimension, Settings.channelScaleKind(), Colors.groupC)
    val blueC: Series = Series(size, 1.0, Units.blueDimension, Settings.channelScaleKind(), Colors.groupC)
    // redD uses the green scale and dimension, not the red ones.
    val redD: Series = Series(size, Units.greenScale, Units.greenDimension, Settings.channelScaleKind(), Colors.groupA)
    val blueD: Series = Series(size, 1.0, Units.blueDimension, Settings.channelScaleKind(), Colors.groupA)
    val luminance: Series = Series(size, Units.luminanceScale, Units.luminanceDimension, Settings.channelScaleKind(), Colors.luminance)
    // The three curve series share a scale of 1000 times the curve unit scale and use the base
    // scale kind.
    val curveOne: Series = Series(size, 1000 * Units.curveScale, Units.curveDimension, Settings.baseScaleKind(), Colors.curveOne)
    val curveTwo: Series = Series(size, 1000 * Units.curveScale, Units.curveDimension, Settings.baseScaleKind(), Colors.curveTwo)
    val curveThree: Series = Series(size, 1000 * Units.curveScale, Units.curveDimension, Settings.baseScaleKind(), Colors.curveThree)

    // Widens each channel's min and max to cover the other group; gray is not merged, and
    // positions stay as they were.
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
