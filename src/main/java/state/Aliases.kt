package state

// The structure's storage and the theme state, under the names the nodes table imports them by.
typealias NodeStorage = app.project.NodeStorage
typealias ThemeState = app.project.ThemeState
