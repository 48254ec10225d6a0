/*
 * Keeps process-wide display labels and multipliers for each physical quantity, which output code
 * reads directly or through format. setUnits first restores every label and factor it touches to
 * the kN, m and mm defaults with factor 1. It then overrides a subset for FT_KIPS, INCH_LB or
 * M_KG, deriving the area, volume, moment and stress factors from the base length and force ones.
 * format picks the factor whose label matches the dimension string, so a label read before a later
 * setUnits call may no longer match and is then scaled by 1.
 */
package app.json.structure

import app.design.Settings
import model.LengthUnit

object Units {
    /**
     * setUnits never touches this, and format has no arm for it, so "[-]" always scales by 1.
     */
    var dimensionlessLabel = "[-]"
        private set

    var lengthLabel = "[m]"
        private set
    var lengthFactor = 1.0
        private set
    var millimeterLabel = "[mm]"
        private set
    var millimeterFactor = 1.0
        private set

    var squareMillimeterLabel = "[mm\u00B2]"
        private set
    var squareMillimeterFactor = 1.0
        private set

    var cubicMillimeterLabel = "[mm\u00B3]"
        private set
    var cubicMillimeterFactor = 1.0
        private set

    var quarticMillimeterLabel = "[mm\u2074]"
        private set
    var quarticMillimeterFactor = 1.0
        private set

    var forceLabel = "[N]"
        private set
    var momentLabel = "[Nmm\u00B2]"
        private set
    var forceFactor = 1.0
        private set
    var momentFactor = 1.0
        private set
    var kiloForceLabel = "[kN]"
        private set
    var kiloForceFactor = 1.0
        private set
    var kiloMomentLabel = "[kNm]"
        private set
    var kiloMomentFactor = 1.0
        private set
    var lineLoadLabel = "[kN/m]"
        private set
    var lineLoadFactor = 1.0
        private set
    var thermalExpansionLabel = "[1/\u00B0C]"
        private set
    var thermalExpansionFactor = 1.0
        private set
    var temperatureLabel = "[\u00B0C]"
        private set
    var temperatureFactor = 1.0
        private set
    var distributedLoadLabel = "[kN/m]"
        private set
    var unitWeightLabel = "[kN/m\u00B3]"
        private set
    var unitWeightFactor = 1.0
        private set
    /**
     * Empty until the first setUnits call, which sets it in every case; before that, an empty
     * dimension string matches this arm in format, still with factor 1.
     */
    var rotationalStiffnessLabel = ""
        private set
    var rotationalStiffnessFactor = 1.0
        private set
    var stressLabel = "[MPa]"
        private set
    var stressFactor = 1.0
        private set
    var angleLabel = "[rad]"
        private set

    /**
     * setUnits leaves this and angleLabel alone, and format does not read it, because "[rad]"
     * falls to the factor-1 default.
     */
    var angleFactor = 1.0
        private set


    /**
     * Resetting first makes fields that a branch does not set, such as the thermal expansion and
     * temperature ones, revert to their defaults when switching units; any other LengthUnit keeps
     * exactly these defaults.
     */
    fun setUnits(dimensions: LengthUnit) {
        stressFactor = 1.0
        unitWeightFactor = 1.0
        lineLoadFactor = 1.0
        thermalExpansionFactor = 1.0
        temperatureFactor = 1.0
        kiloMomentFactor = 1.0
        kiloForceFactor = 1.0
        forceFactor = 1.0
        momentFactor = 1.0
        forceLabel = "[N]"
        momentLabel = "[Nmm\u00B2]"
        kiloForceLabel = "[kN]"
        kiloMomentLabel = "[kNm]"
        lineLoadLabel = "[kN/m]"
        thermalExpansionLabel = "[1/\u00B0C]"
        temperatureLabel = "[\u00B0C]"
        unitWeightLabel = "[kN/m\u00B3]"
        stressLabel = "[MPa]"
        distributedLoadLabel = "[kN/m]"
        rotationalStiffnessFactor = 1.0
        rotationalStiffnessLabel = "[kNm/rad]"

        quarticMillimeterFactor = 1.0
        cubicMillimeterFactor = 1.0
        squareMillimeterFactor = 1.0
        millimeterFactor = 1.0
        lengthFactor = 1.0
        lengthLabel = "[m]"
        millimeterLabel = "[mm]"
        squareMillimeterLabel = "[mm\u00B2]"
        cubicMillimeterLabel = "[mm\u00B3]"
        quarticMillimeterLabel = "[mm\u2074]"
        if (dimensions == LengthUnit.FT_KIPS) {
            millimeterLabel = "[in]"
            millimeterFactor = 0.0393700787
            squareMillimeterLabel = "[in\u00B2]"
            // The area, volume and fourth-power factors are powers of the linear one: about
            // 0.00155, 6.10e-5 and 2.40e-6.
            squareMillimeterFactor = millimeterFactor * millimeterFactor
            cubicMillimeterLabel = "[in\u00B3]"
            cubicMillimeterFactor = squareMillimeterFactor * millimeterFactor
            quarticMillimeterLabel = "[in\u2074]"
            quarticMillimeterFactor = squareMillimeterFactor * squareMillimeterFactor

            lengthLabel = "[ft]"
            lengthFactor = 3.281
            kiloForceLabel = "[kips]"
            kiloForceFactor = 0.224809
            forceLabel = "[lb]"
            forceFactor = kiloForceFactor
            momentLabel = "[lb*in\u00B2]"

            momentFactor = kiloForceFactor * squareMillimeterFactor
            kiloMomentLabel = "[kip.ft]"
            // 3.281 × 0.224809 ≈ 0.7376; the rotational stiffness factor below uses the same
            // product.
            kiloMomentFactor = lengthFactor * kiloForceFactor
            lineLoadLabel = "[klf]"
            lineLoadFactor = kiloForceFactor / lengthFactor
            stressLabel = "[ksi]"
            // Force over area, divided by 1000: 0.224809 / 0.00155 / 1000 ≈ 0.1450.
            stressFactor = kiloForceFactor / squareMillimeterFactor / 1000
            unitWeightLabel = "[lb/ft\u00B3]"
            // 3.281³ ≈ 35.32, so 0.224809 / 35.32 × 1000 ≈ 6.365; 1000f is a Float, but the
            // product stays a Double.
            unitWeightFactor = kiloForceFactor / (lengthFactor * lengthFactor * lengthFactor) * 1000f
            distributedLoadLabel = "[klf]"
            rotationalStiffnessLabel = "[kip.ft/rad]"
            rotationalStiffnessFactor = lengthFactor * kiloForceFactor
        } else if (dimensions == LengthUnit.INCH_LB) {
            // A String of its own, so format tells it from the length label "[in]" below.
            millimeterLabel = String("[in]".toCharArray())
            millimeterFactor = 0.0393700787
            squareMillimeterLabel = "[in\u00B2]"
            squareMillimeterFactor = millimeterFactor * millimeterFactor
            cubicMillimeterLabel = "[in\u00B3]"
            cubicMillimeterFactor = squareMillimeterFactor * millimeterFactor
            quarticMillimeterLabel = "[in\u2074]"
            quarticMillimeterFactor = squareMillimeterFactor * squareMillimeterFactor
            lengthLabel = "[in]"
            // 0.0393700787 × 1000 ≈ 39.37, so a value of 1 under "[m]" shows as about 39.37
            // "[in]".
            lengthFactor = millimeterFactor * 1000f

            // force in lbs
            kiloForceLabel = "[lb]"
            kiloForceFactor = 224.80894
            // A String of its own, so format tells it from the kilonewton label "[lb]" above.
            forceLabel = String("[lb]".toCharArray())
            // Pounds per newton.
            forceFactor = kiloForceFactor / 1000
            momentLabel = "[lb*in\u00B2]"

            // About 0.2248 × 0.00155 ≈ 0.000348.
            momentFactor = forceFactor * squareMillimeterFactor

            // in lb * in
            kiloMomentLabel = "[lb.in]"
            // 224.80894 × 39.37 ≈ 8850.7, the same product the rotational stiffness factor gets
            // below.
            kiloMomentFactor = kiloForceFactor * lengthFactor
            lineLoadLabel = "[lb/in]"
            lineLoadFactor = kiloForceFactor / lengthFactor
            stressLabel = "[psi]"
            // lengthFactor² ≈ 1550.0, so this is 224808.94 / 1550.0 ≈ 145.04.
            stressFactor = 1000f * kiloForceFactor / (lengthFactor * lengthFactor)
            unitWeightLabel = "[lb/in\u00B3]"
            // 39.37³ ≈ 61024, giving about 0.003684.
            unitWeightFactor = kiloForceFactor / (lengthFactor * lengthFactor * lengthFactor)
            distributedLoadLabel = "[lb/in]"
            rotationalStiffnessLabel = "[lb.in/rad]"
            rotationalStiffnessFactor = kiloForceFactor * lengthFactor
        } else if (dimensions == LengthUnit.M_KG) {
            // These repeat the values set above, so length quantities stay in m and mm with factor
            // 1.
            quarticMillimeterFactor = 1.0
            cubicMillimeterFactor = 1.0
            squareMillimeterFactor = 1.0
            millimeterFactor = 1.0
            lengthFactor = 1.0
            lengthLabel = "[m]"
            millimeterLabel = "[mm]"
            squareMillimeterLabel = "[mm\u00B2]"
            cubicMillimeterLabel = "[mm\u00B3]"
            quarticMillimeterLabel = "[mm\u2074]"

            // force in kg
            kiloForceLabel = "[kg]"
            kiloForceFactor = 101.971621298
            kiloMomentLabel = "[kg.m]"
            // lengthFactor is 1 here, so the kilo-moment, line load, unit weight and rotational
            // stiffness factors all equal 101.971621298.
            kiloMomentFactor = kiloForceFactor * lengthFactor
            // A String of its own, so format tells it from the kilonewton label "[kg]" above.
            forceLabel = String("[kg]".toCharArray())
            // Kilograms-force per newton.
            forceFactor = kiloForceFactor / 1000
            momentLabel = "[kg*mm\u00B2]"

            // squareMillimeterFactor is 1, so this equals forceFactor, about 0.10197.
            momentFactor = forceFactor * squareMillimeterFactor
            lineLoadLabel = "[kg/m]"
            lineLoadFactor = kiloForceFactor / lengthFactor
            stressLabel = "[kg/m\u00B2]"
            // About 101971.6, a thousand times kiloForceFactor.
            stressFactor = 1000f * kiloForceFactor / (lengthFactor * lengthFactor)
            unitWeightLabel = "[kg/m\u00B3]"
            unitWeightFactor = kiloForceFactor / (lengthFactor * lengthFactor * lengthFactor)
            distributedLoadLabel = "[kg/m]"
            rotationalStiffnessLabel = "[kg.m/rad]"
            rotationalStiffnessFactor = kiloForceFactor * lengthFactor
        }
    }

    /**
     * The millimetre and newton labels are matched by identity, as they may read the same as the
     * length and kilonewton ones (INCH_LB "[in]" and "[lb]", M_KG "[kg]"); the others by equality,
     * earlier branches first. A label not listed, such as the angle one, gets factor 1.
     */
    fun format(value: Double, digits: Int, dimension: String, withLabel: Boolean): String {
        // In INCH_LB, format(10.0, d, millimeterLabel, …) takes this branch and gives 0.3937. The
        // literal "[in]" or lengthLabel fails the identity test and reaches the lengthLabel arm
        // instead, giving 393.7.
        val factor = if (dimension === millimeterLabel) millimeterFactor
            else if (dimension === forceLabel) forceFactor
            else when (dimension) {
            momentLabel -> momentFactor
            // In INCH_LB and M_KG a string with forceLabel's text that is not the same object
            // lands here; for example, "[lb]" scales by 224.80894 rather than 0.2248.
            kiloForceLabel -> kiloForceFactor
            // Catches a string with forceLabel's text that is not the same object, when that text
            // differs from the kilo-force label, as in FT_KIPS.
            forceLabel -> forceFactor
            kiloMomentLabel -> kiloMomentFactor
            // distributedLoadLabel has no arm, but its text always matches lineLoadLabel, so it
            // scales by lineLoadFactor.
            lineLoadLabel -> lineLoadFactor
            thermalExpansionLabel -> thermalExpansionFactor
            temperatureLabel -> temperatureFactor
            stressLabel -> stressFactor
            lengthLabel -> lengthFactor
            millimeterLabel -> millimeterFactor
            squareMillimeterLabel -> squareMillimeterFactor
            cubicMillimeterLabel -> cubicMillimeterFactor
            quarticMillimeterLabel -> quarticMillimeterFactor
            unitWeightLabel -> unitWeightFactor
            // In every branch this factor equals kiloMomentFactor, so both arms scale alike.
            rotationalStiffnessLabel -> rotationalStiffnessFactor
            else -> 1.0
        }
        // value is scaled before formatting, e.g. 2 kN in FT_KIPS becomes 0.449618; withLabel appends the
        // label after a space.
        return Settings.formatNumber(value * factor, digits) + if (withLabel) " $dimension" else ""
    }

    /**
     * EI as the model keeps it; setUnits does not change it.
     */
    val bendingStiffnessLabel = "[kNm\u00B2]"

    // Other names under which callers read the length label and factor, the kN label and the
    // millimetre factor.
    val lengthUnit: String
        get() = lengthLabel

    fun lengthUnit(): String = lengthLabel

    fun lengthFactor(): Double = lengthFactor

    /**
     * Same as lengthFactor: 3.281 in FT_KIPS, about 39.37 in INCH_LB, 1 otherwise.
     */
    val lengthScale: Double
        get() = lengthFactor
    /**
     * This is the kilo-force label; in INCH_LB, passing it to format scales by 224.80894, not by
     * the per-newton 0.2248.
     */
    val forceUnit: String
        get() = kiloForceLabel
    /**
     * Equals millimeterFactor: 0.0393700787 in FT_KIPS and INCH_LB, 1 otherwise.
     */
    val deflectionFactor: Double
        get() = millimeterFactor
}
