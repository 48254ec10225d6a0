package a9

// The structure's storage, under the name the load editor imports it by.
typealias NodeStorage = app.project.NodeStorage
