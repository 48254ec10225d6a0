package util

// The projects list's name for the app's file paths.
typealias StoragePaths = app.project.ProjectPaths
