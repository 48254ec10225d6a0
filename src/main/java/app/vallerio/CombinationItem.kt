/*
 * Pairs a load case with its scale factor, which starts at 1.0.
 */
package app.vallerio

class CombinationItem
{
    var factor = 1.0

    var loadCase: FemSolver? = null
}
