package expression

// The calculator's expression evaluator is JEval's: evaluate(String) gives the value as text and
// throws on an expression it cannot parse; sqrt, sin, cos, tan, asin, acos, atan, exp and log are
// its math functions.
typealias Evaluator = net.sourceforge.jeval.Evaluator
