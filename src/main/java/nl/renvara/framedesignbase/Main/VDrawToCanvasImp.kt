package nl.renvara.framedesignbase.Main

// The surface's painter, which draws on the canvas that it is given.
typealias VDrawToCanvasImp = FrameRenderer
