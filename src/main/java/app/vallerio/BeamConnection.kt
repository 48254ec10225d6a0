package app.vallerio

// A support, hinge or FEM location on a beam, under the name the codec and the support editor use.
typealias BeamConnection = Hinge
