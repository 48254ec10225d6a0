package resources

// Scrambled names under which this package's callers reach the app's generated resource ids.
typealias LayoutIds = nl.renvara.framedesignbase.R.layout
typealias StringIds = nl.renvara.framedesignbase.R.string
typealias ViewIds = nl.renvara.framedesignbase.R.id
