package nl.renvara.framedesignbase

// Scrambled names under which this package's callers reach the app's generated resource ids.
typealias AttrIds = nl.renvara.framedesignbase.R.attr
/**
 * Each alias renames one nested class of R, so the ids always follow the generated ones.
 */
typealias ButtonRes = nl.renvara.framedesignbase.R.drawable
typealias LayoutIds = nl.renvara.framedesignbase.R.layout
typealias MenuIds = nl.renvara.framedesignbase.R.menu
typealias StringIds = nl.renvara.framedesignbase.R.string
typealias ViewIds = nl.renvara.framedesignbase.R.id
