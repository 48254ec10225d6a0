package common

// Scrambled names under which this package's callers reach the app's generated resource ids.
typealias LayoutIds = nl.renvara.framedesignbase.R.layout
/**
 * An alias adds no class; each use compiles to the R field itself.
 */
typealias ViewIds = nl.renvara.framedesignbase.R.id
