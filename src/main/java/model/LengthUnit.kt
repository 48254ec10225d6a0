/*
 * Holds combined unit systems alongside separate length and force units.
 */
package model

enum class LengthUnit {
    M_KN, FT_KIPS, INCH_LB, M_KG,
    LENGTH_METERS, LENGTH_MILLIMETERS, LENGTH_FEET, LENGTH_INCH,
    FORCE_KN, FORCE_KG, FORCE_KIPS, FORCE_LB
}
