package util

// The structure's storage, under the name the profile list imports it by.
typealias NodeStorage = app.project.NodeStorage
