package storage

// The preference keys, under the name the snap points screen imports them by.
typealias PrefKeys = app.project.PrefKeys
