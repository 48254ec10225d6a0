package enums

// FrameRenderer's names for the calculation error keys and the modelling hints.
typealias ErrorKeys = model.ErrorKeys
typealias Load = model.ModelingTool
