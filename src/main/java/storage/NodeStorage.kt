package storage

// The structure's storage, under the names the editors import it by.
typealias NodeStorage = app.project.NodeStorage
typealias StructureStorage = app.project.NodeStorage
