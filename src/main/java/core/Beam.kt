package core

// MyApp's base class under the name MyApp imports it by.
typealias Beam = android.app.Application
