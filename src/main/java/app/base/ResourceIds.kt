package app.base

// Scrambled names under which this package's callers reach the app's generated resource ids.
typealias AnimRes = nl.renvara.framedesignbase.R.anim
/**
 * Each alias is the generated R class itself, so the ids stay compile-time constants.
 */
typealias ButtonRes = nl.renvara.framedesignbase.R.drawable
typealias LayoutIds = nl.renvara.framedesignbase.R.layout
typealias MenuIds = nl.renvara.framedesignbase.R.menu
typealias StringIds = nl.renvara.framedesignbase.R.string
typealias ViewIds = nl.renvara.framedesignbase.R.id
