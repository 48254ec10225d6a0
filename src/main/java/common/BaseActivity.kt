package common

// The app's screen base class, under the name this package's callers use.
typealias BaseActivity = nl.renvara.framedesignbase.BaseActivity
