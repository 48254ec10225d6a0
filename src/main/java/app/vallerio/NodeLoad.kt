package app.vallerio

/** A load held by a node. */
class NodeLoad
