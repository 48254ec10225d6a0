package vallerio

// The beam, under the name the multi-copy screen imports it by.
typealias TBeam = app.vallerio.Beam
