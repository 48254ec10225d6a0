package app.vallerio

// A load case, under the name the load case list uses.
typealias LoadCase = FemSolver
