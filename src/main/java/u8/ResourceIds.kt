package u8

// Scrambled names under which this package's callers reach the app's generated resource ids.
typealias ButtonRes = nl.renvara.framedesignbase.R.drawable
/**
 * Aliases only; the ids are R's own, unchanged.
 */
typealias LayoutIds = nl.renvara.framedesignbase.R.layout
typealias ViewIds = nl.renvara.framedesignbase.R.id
