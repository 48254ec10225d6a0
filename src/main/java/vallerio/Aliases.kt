package vallerio

// The material and the node, under the names the material and node editors import them by.
typealias Material = app.vallerio.Material
typealias Node = app.vallerio.Node
