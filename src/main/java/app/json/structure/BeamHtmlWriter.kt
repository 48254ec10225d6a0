/*
 * Builds one HTML page as a single string. The head is fixed and loads math-rendering scripts and
 * stylesheets. The body holds each beam's describe(lc) text in list order, joined with no
 * separator, so an empty list gives an empty body.
 */
package app.json.structure

import app.vallerio.Beam
import app.vallerio.FemSolver

object BeamHtmlWriter {
    fun toHtml(beams: List<Beam>, lc: FemSolver): String {
        return """
<!DOCTYPE html>
<html lang="en" xmlns:m="http://www.w3.org/1998/Math/MathML">

<head>
	<meta charset="utf-8">

	<link rel="stylesheet" href="http://fonts.googleapis.com/css?family=UnifrakturMaguntia">
	<link rel="stylesheet" href="mathscribe/jqmath-0.4.3.css">

	<script src="mathscribe/jquery-1.4.3.min.js"></script>
	<script src="mathscribe/jqmath-etc-0.4.6.min.js" charset="utf-8"></script>
    <!--<script>M.MathPlayer = false; M.trustHtml = true;</script>-->

    <link rel="stylesheet"
      href="css/print.css"
      type="text/css"
      media="print" />
    </head>
<body>
""" + beams.fold("") { a, b -> a + b.describe(lc) } + """
</body>
</html>
"""
    }
}
