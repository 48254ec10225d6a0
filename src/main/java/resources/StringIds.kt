package resources

// Scrambled name under which this package's callers reach the app's generated string ids.
typealias StringIds = nl.renvara.framedesignbase.R.string
