package util

// The projects list's name for the preferences and keyboard helpers.
typealias PrefKeys = app.project.PrefKeys
