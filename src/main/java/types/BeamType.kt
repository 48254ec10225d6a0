package types

// The section shapes under the name the codec and the profile list import them by.
typealias BeamType = model.BeamType
