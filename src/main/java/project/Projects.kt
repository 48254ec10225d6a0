package project

// The projects list's names for the project folder and its row adapter.
typealias SaveProject = app.project2.Project
/**
 * Both aliases name the app.project2 classes themselves, not subclasses or copies.
 */
typealias ProjectListAdapter = app.project2.ProjectListAdapter
