package model

// The beam and node of the structure, under the names the beam editor imports them by.
typealias Beam = app.vallerio.Beam
typealias Node = app.vallerio.Node
