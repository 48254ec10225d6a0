/*
 * Builds a complete HTML report for a structure as one string. The public entry point is toHtml.
 * It first saves the drawer, the active load case, the drawing scale and some display flags. It
 * then swaps in an SVG-backed drawer and appends the sections in a fixed order: geometry, beams,
 * nodes, supports, materials, profiles, load-case results and load-combination results. The
 * results sections change which load case is active on the structure and recalculate it before
 * reading the drawing, the loads and the solver vectors, so the drawing and tables always describe
 * the case just solved. Everything that was saved is put back in a finally block.
 */
package app.json.structure

import app.vallerio.ValleRio
import app.vallerio.FemSolver
import app.vallerio.TStructure
import app.drawing.Beam2DDrawer
import app.drawing.SvgCanvas
import app.stats.Series
import app.design.HtmlFormat.HtmlTags.wrapCell as htmlCell
import app.design.HtmlFormat.HtmlTags.wrapRedCell as htmlHighlightCell
import app.design.Settings
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no fields of its own. All the state it changes belongs to Settings, Beam2DDrawer or the
 * structure passed in, and toHtml or settingsSummary restores it.
 */
object HtmlReport {
    /**
     * Starts on a new printed page and writes one row per entry of structure.beams. Lengths and
     * coordinates are multiplied by Units.lengthScale before formatting, so they show in the
     * display length unit.
     */
    private fun beamsSection(structure: TStructure): String {
        var html = "<p style=\"page-break-before: always;\">&nbsp;</p>"+
                "<h2>Beams</h2>"
        html = html+"<table border=\"0\">"
        html = html+"<tr nowrap=\"nowrap\">"
        html = html+"<th>#</th>"
        html = html+"<th>l<sub>beam</sub><br>"+Units.lengthUnit+"</th>"
        html = html+"<th>Profile</th>"
        html = html+"<th>Material</th>"
        html = html+"<th>EA<br>"+Units.forceLabel+"</th>"
        html = html+"<th>EI<br>"+Units.momentLabel+"</th>"
        // Each end of a beam takes four columns: its number, then "(x", a lone comma cell and
        // "y)". That is why only the first header cell of each group has a label.
        html = html+"<th>#p<sub>i</sub></th><th></th><th></th><th></th>"
        html = html+"<th>#p<sub>j</sub></th><th></th><th></th><th></th>"
        html = html+"</tr>"
        for (b in structure.beams) {
            html = html+"<tr>"
            html = html+htmlCell(b.index)
            html = html+htmlCell(Settings.formatNumber(b.length * Units.lengthScale,
                                                       Settings.valueUnit))
            html = html+"<td>"+b.profile.name+"</td>"
            html = html+"<td>"+b.material.grade+"</td>"
            // The stiffness values are scaled by 1e3 and 1e9, from kN and kNm² to N and Nmm², before
            // the force and moment display scales of the column labels are applied.
            html = html+"<td>"+Settings.formatNumber(b.effectiveAxialStiffness*1e3 * Units.forceFactor,
                                                     Settings.valueUnit) +
                    "</td>"
            html = html+"<td>"+Settings.formatNumber(b.effectiveRotationalStiffness*1e9 * Units.momentFactor,
                                                     Settings.valueUnit) +
                    "</td>"
            html = html+htmlCell(b.pi.number)
            // The parentheses are glued onto the numbers, so x 2.5 and y 0 render as the cells
            // "(2.5", "," and "0)".
            html = html+htmlCell("("+Settings.formatNumber(b.pi.x * Units.lengthScale,
                                                           Settings.valueUnit))
            html = html+"<td>,</td>"
            html = html+htmlCell(Settings.formatNumber(b.pi.y * Units.lengthScale,
                                                       Settings.valueUnit) +")")
            html = html+htmlCell(b.pj.number)
            html = html+htmlCell("("+Settings.formatNumber(b.pj.x * Units.lengthScale,
                                                           Settings.valueUnit))
            html = html+"<td>,</td>"
            html = html+htmlCell(Settings.formatNumber(b.pj.y * Units.lengthScale,
                                                       Settings.valueUnit) +")")
            html = html+"</tr>"
        }
        html = html+"</table>"
        return html
    }
    /**
     * For each load case it makes the case active, calculates it and refits the view before
     * reading the drawing description. The structure is left pointing at the last case, which
     * toHtml puts back. Every case except the first starts on a new page.
     */
    private fun resultsSection(structure: TStructure): String {
        var html = ""

        html = html+"<p style=\"page-break-before: always;\">&nbsp;</p>"
        html = html+"<h1>Results</h1>"
        html = html+"<h2>Load cases</h2>"

        // The section header above already forces a page break, so the first case skips its own
        // break to avoid a blank page.
        var firstCase = true
        for (s in structure.getLoadCases()) {
            html = html+(if (firstCase) ""
            else "<p style=\"page-break-before: always;\">&nbsp;</p>")
            html = html+"<h3>"+s.caseName+"</h3>"
            html = html+"<br>"
            // Setting the active case, calculating and fitting must all happen before
            // getDrawMain().description is read. Otherwise the picture would show the previous
            // case or an outdated extent.
            structure.loadCase = s
            s.calculate()
            structure.fitToView()
            html = html+(structure.getDrawMain().description)
            html = html+"<br>"
            // The load, beam and reaction tables all read from s, which was calculated just above.
            html = html+(loadCaseLoads(s))
            html = html+(beamResults(s))
            html = html+(reactionForces(s))
            firstCase = false
        }
        return html
    }
    /**
     * Returns an empty string when the structure has no annotations, so no heading or page break
     * appears. Otherwise each combination is turned into a solvable case and reported like a load
     * case, except that there is no load table.
     */
    private fun loadCombinationsSection(structure: TStructure): String {
        if (structure.getAnnotations().size > 0) {
            var html = ""

            html = html+"<p style=\"page-break-before: always;\">&nbsp;</p>"
            html = html+"<h2>Load combinations</h2>"
            var firstCase = true

            for (combo in structure.getAnnotations()) {
                html = html+(if (firstCase) ""
                else "<p style=\"page-break-before: always;\">&nbsp;</p>")
                html = html+"<b>"+combo.name+"</b><br>"
                // The solver returned by toLoadCase becomes the structure's active case. This is
                // one reason toHtml must restore the saved load case afterwards.
                val sol = combo.toLoadCase()
                structure.loadCase = sol
                sol.calculate()
                structure.fitToView()
                html = html+(structure.getDrawMain().description)
                html = html+("<br>")
                // The factor table appears only when the combination has items. A combination
                // without items still gets its drawing and result tables.
                if (combo.items.size > 0) {
                    html = html+("<br><b>Loadcases in this combination</b><br>")
                    html = html+("<table border=\"0\">")
                    html = html+("<tr><th>Loadcase</th><th>Factor<br>"+Units.dimensionlessLabel+"</th>")
                    html = html+("</tr>")
                    for (item in combo.items) {
                        html = html+("<tr>")
                        html = html+("<td>")
                        // When item.loadCase is null, the safe call gives null and string
                        // concatenation appends the text "null" to the cell.
                        html +=item.loadCase?.caseName
                        html = html+("</td>")
                        // Factors use numberUnit and no Units factor because they are
                        // dimensionless multipliers.
                        html = html+("<td>"+Settings.formatNumber(item.factor, Settings.numberUnit)+"</td>")
                        html = html+("</tr>")
                    }
                    html = html+("</table>")
                }
                html = html+(beamResults(sol))
                html = html+(reactionForces(sol))
                firstCase = false
            }
            return html
        }
        return ""
    }
    /**
     * Writes one row per entry of structure.getDecorations(). Each of modulus, density and thermal
     * expansion is multiplied by its matching Units factor and then formatted with valueUnit.
     */
    private fun materialsSection(structure: TStructure): String {
        var html = "<p style=\"page-break-before: always;\">&nbsp;</p>"+
                "<h1>Material</h1>"
        html = html+"<table border=\"0\">"
        html = html+"<tr>"+
                "<th>Name</th>"+
                "<th>E<sub>mod</sub><br>"  +Units.stressLabel+"</th>"+
                "<th>Weight<br>"     +Units.unitWeightLabel+"</th>"+
                "<th>&alpha;<sub>thermal</sub><br>"     +Units.thermalExpansionLabel+"</th>"+
                "</tr>"
        for (m in structure.getDecorations()) {
            html = html+"<tr>"
            html = html+"<td>"+m.grade+"</td>"
            html = html+"<td>"+Settings.formatNumber(m.modulus * Units.stressFactor,
                                                     Settings.valueUnit)+"</td>"
            html = html+"<td>"+Settings.formatNumber(m.density * Units.unitWeightFactor,
                                                     Settings.valueUnit)+"</td>"
            html = html+"<td>"+Settings.formatNumber(m.thermalExpansion * Units.thermalExpansionFactor,
                                                     Settings.valueUnit)+"</td>"
            html = html+"</tr>"
        }
        html = html+"</table>"
        return html
    }
    /**
     * No page break is added here, so the node table follows the beam table on the same page.
     * Coordinates use the same lengthScale as the beam table, so the numbers match.
     */
    private fun nodesSection(structure: TStructure): String {
        var html = "<h2>Nodes</h2>"+
                "<table border=\"0\">"+
                "<tr>"+
                "<th>#</th>"
        html = html+"<th>x<br>"+Units.lengthUnit+"</th>"
        html = html+"<th>y<br>"+Units.lengthUnit+"</th>"
        html = html+"</tr>"
        for (n in structure.getNodes()) {
            html = html+"<tr>"
            html = html+"<td>"+n.number+"</td>"
            html = html+"<td>"+Settings.formatNumber(n.x * Units.lengthScale,
                                                     Settings.valueUnit)+"</td>"
            html = html+"<td>"+Settings.formatNumber(n.y * Units.lengthScale,
                                                     Settings.valueUnit)+"</td>"
            html = html+"</tr>"
            html = html+"<tr>"
            html = html+"</tr>"
        }
        html = html+"</table>"
        return html
    }

    /**
     * Writes one row per profile: the name, then six values, each multiplied by a Units factor and
     * wrapped by htmlCell.
     */
    private fun profilesSection(structure: TStructure): String {
        var html = "<h1>Profiles</h1>"+
                "<table border=\"0\">"+
                "<tr>"+
                "<th>Name</th>"+
                "<th>A<br>"     +Units.squareMillimeterLabel+"</th>"+
                "<th>A<sub>vz</sub><br>"     +Units.squareMillimeterLabel+"</th>"+
                "<th>I<sub>y</sub><br>"    +Units.quarticMillimeterLabel+"</th>"+
                "<th>W<sub>yel</sub><br>"  +Units.cubicMillimeterLabel+"</th>"+
                "<th>width<br>"  +Units.lengthUnit+"</th>"+
                "<th>height<br>" +Units.lengthUnit+"</th>"+
                "</tr>"
        for (p in structure.getProfiles()) {
            html = html+("<tr>")
            html = html+(htmlCell(p.name))
            html = html+(htmlCell(Settings.formatNumber(
                    p.area * Units.squareMillimeterFactor,
                    Settings.valueUnit)))
            html = html+(htmlCell(Settings.formatNumber(
                    p.sectionModulus * Units.squareMillimeterFactor,
                    Settings.valueUnit)))
            html = html+(htmlCell(Settings.formatNumber(
                    p.inertiaStrong * Units.quarticMillimeterFactor,
                    Settings.valueUnit)))
            html = html+(htmlCell(Settings.formatNumber(
                    p.inertiaWeak * Units.cubicMillimeterFactor,
                    Settings.valueUnit)))
            html = html+(htmlCell(Settings.formatNumber(
                    p.webThickness * Units.lengthScale,
                    Settings.valueUnit)))
            html = html+(htmlCell(Settings.formatNumber(
                    p.flangeThickness * Units.lengthScale,
                    Settings.valueUnit)))
            html = html+("</tr>")
        }
        html = html+("</table>")
        return html
    }
    /**
     * Takes a snapshot of the four flags it touches, draws an overview with dimensions and loads
     * but without node markers or labels, and restores the flags in finally, even if reading the
     * description throws.
     */
    private fun settingsSummary(structure: TStructure): String {
        val labelSetting = Settings.showLabels
        val dimSetting = Settings.showDimensions
        val loadsSetting = Settings.showLoads
        val nodeSetting = Settings.showNodes
        try {
            Settings.showNodes = false
            Settings.showLabels = false
            Settings.showDimensions = true
            Settings.showLoads = true

            // The return value is worked out before the finally block runs. The description is
            // therefore drawn with the temporary flags, and the user's flags are back in place by
            // the time the caller receives it.
            return structure.getDrawMain().description + "<br>"
        } finally {
            Settings.showNodes = nodeSetting
            Settings.showLabels = labelSetting
            Settings.showDimensions = dimSetting
            Settings.showLoads = loadsSetting
        }
    }
    /**
     * Lists every entry of getHinges() with no filtering, unlike reactionForces. The position is a
     * fraction of the beam length: 0.25 on a beam of length 8 gives loc 2.0 before lengthScale is
     * applied.
     */
    private fun supportsSection(structure: TStructure): String {
        var html = ""
        html = html+("<h2>Supports</h2>")+
                ("<table border=\"0\">")+
                ("<tr>")+
                ("<th>Beam#</th>")
        html = html+("<th>loc<br>"+Units.lengthUnit+"</th>")+
                ("<th>x<br>"   +Units.lengthUnit+"</th><th></th>")+
                ("<th>y<br>"+Units.lengthUnit+"</th>")+
                ("<th>Type</th>")+
                ("</tr>")
        for (b in structure.getHinges()) {
            html = html+("<tr>")
            html = html+(htmlCell(b.beam.index))
            html = html+(htmlCell(Settings.formatNumber(
                    b.position * b.beam.length * Units.lengthScale,
                    Settings.valueUnit)))
            html = html+(htmlCell(Settings.formatNumber(
                    b.getPositionPoint().x * Units.lengthScale,
                    Settings.valueUnit)))
            html = html+(htmlCell(","))
            html = html+(htmlCell(Settings.formatNumber(
                    b.getPositionPoint().y * Units.lengthScale,
                    Settings.valueUnit)))
            // replace removes every occurrence of "st" from the enum name. For example,
            // stInternalHinge shows as InternalHinge and stImposedDeflection as ImposedDeflection.
            html = html+(htmlCell(b.type.name.replace("st", "")))
            html = html+("</tr>")
        }
        html = html+("</table>")
        return html
    }
    /**
     * Returns an empty string when the solver has no loads. Otherwise it scans the load list once
     * for each of five force types and writes a table only for types that have at least one load.
     * Loads of any other type do not appear.
     */
    private fun loadCaseLoads(solver: FemSolver): String {
        var html = ""
        if (solver.getLoads().size > 0) {
            val point = ArrayList<ValleRio>()
            for (l in solver.getLoads())
                if (l.type == Settings.ForceType.ftForce) point.add(l)
            if (!point.isEmpty()) {
                html = html+"<br><b>Point loads</b><br>"
                html = html+"<table border=\"0\">"
                html = html+"<tr><th>Beam</th><th>Size<br>" +Units.forceUnit+"</th><th>loc<br>" +Units.lengthUnit+"</th></tr>"
                for (l in point) {
                    html = html+"<tr>"
                    html = html+"<td>" +l.beam.index+"</td>"
                    // Magnitudes are formatted with numberUnit and no Units factor, while
                    // locations are converted with lengthScale. The two columns can therefore be
                    // in different unit systems.
                    html = html+"<td>" +Settings.formatNumber(l.getMagnitude(true),Settings.numberUnit)+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getStart() * l.beam.length * Units.lengthScale,Settings.valueUnit)+"</td>"
                    html = html+"</tr>"
                }
                html = html+"</table>"
            }
            val moment = ArrayList<ValleRio>()
            for (l in solver.getLoads())
                if (l.type == Settings.ForceType.ftMoment) moment.add(l)
            if (!moment.isEmpty()) {
                html = html+"<br><b>Concentrated moments</b><br>"
                html = html+"<table border=\"0\">"
                html = html+"<tr><th>Beam</th><th>Size<br>" +Units.kiloMomentLabel+"</th><th>loc<br>" +Units.lengthUnit+"</th></tr>"
                for (l in moment) {
                    html = html+"<tr>"
                    html = html+"<td>" +l.beam.index+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getMagnitude(true),Settings.numberUnit)+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getStart() * l.beam.length * Units.lengthScale,Settings.valueUnit)+"</td>"
                    html = html+"</tr>"
                }
                html = html+"</table>"
            }
            val dist = ArrayList<ValleRio>()
            for (l in solver.getLoads())
                if (l.type == Settings.ForceType.ftDistributed) dist.add(l)
            if (!dist.isEmpty()) {
                html = html+"<br><b>Distributed loads</b><br>"
                html = html+"<table border=\"0\">"
                html = html+"<tr><th>Beam</th>"
                html = html+"<th>p<sub>i</sub><br>"+Units.distributedLoadLabel+"</th>"
                html = html+"<th>p<sub>j</sub><br>"+Units.distributedLoadLabel+"</th>"
                html = html+"<th>loc<br>"+Units.lengthUnit+"</th>"
                html = html+"<th>l<sub>force</sub><br>"+Units.lengthUnit+"</th></tr>"
                for (l in dist) {
                    html = html+"<tr>"
                    html = html+"<td>" +l.beam.index+"</td>"
                    // The first and second magnitude columns come from getMagnitude(true) and
                    // getMagnitude(false), giving the start and end intensity of the load.
                    html = html+"<td>" +Settings.formatNumber(l.getMagnitude(true),Settings.numberUnit)+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getMagnitude(false),Settings.numberUnit)+"</td>"
                    // Start and length are fractions of the beam. A start of 0.5 and length of
                    // 0.25 on a beam of length 6 give loc 3.0 and l_force 1.5 before lengthScale.
                    html = html+"<td>" +Settings.formatNumber(l.getStart()*l.beam.length * Units.lengthScale,Settings.valueUnit)+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getLength()*l.beam.length * Units.lengthScale,Settings.valueUnit)+"</td>"
                    html = html+"</tr>"
                }
                html = html+"</table>"
            }
            val elong = ArrayList<ValleRio>()
            for (l in solver.getLoads())
                if (l.type == Settings.ForceType.ftElongation) elong.add(l)
            if (!elong.isEmpty()) {
                html = html+"<br><b>Elongation loads</b><br>"
                html = html+"<table border=\"0\">"
                html = html+"<tr><th>Beam</th>"
                html = html+"<th>Size</sub><br>"+Units.millimeterLabel+"</th>"
                html = html+"<th>loc<br>"+Units.lengthUnit+"</th>"
                html = html+"<th>l<sub>force</sub><br>"+Units.lengthUnit+"</th></tr>"
                for (l in elong) {
                    html = html+"<tr>"
                    html = html+"<td>" +l.beam.index+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getMagnitude(true),Settings.numberUnit)+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getStart()*l.beam.length * Units.lengthScale,Settings.valueUnit)+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getLength()*l.beam.length * Units.lengthScale,Settings.valueUnit)+"</td>"
                    html = html+"</tr>"
                }
                html = html+"</table>"
            }
            val temp = ArrayList<ValleRio>()
            for (l in solver.getLoads())
                if (l.type == Settings.ForceType.ftTemperature) temp.add(l)
            if (!temp.isEmpty()) {
                html = html+"<br><b>Thermal loads</b><br>"
                // The reference temperature line appears only when getScale() is non-zero. The
                // value is appended as a raw Double, not through formatNumber, so 20 shows as
                // "20.0".
                if (solver.getScale() != 0.0) {
                    html = html+"Room Temperature<br>"
                    html = html+(solver.getScale()
                            * Units.temperatureFactor)+
                            Units.temperatureLabel+"<br>"
                }
                html = html+"<table border=\"0\">"
                html = html+"<tr><th>Beam</th>"
                html = html+"<th>Top<br>"+Units.temperatureLabel+"</th>"
                html = html+"<th>Bottom<br>"+Units.temperatureLabel+"</th>"
                html = html+"<th>loc<br>"+Units.lengthUnit+"</th>"
                html = html+"<th>l<sub>force</sub><br>"+Units.lengthUnit+"</th></tr>"
                for (l in temp) {
                    html = html+"<tr>"
                    html = html+"<td>" +l.beam.index+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getMagnitude(true),Settings.numberUnit)+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getMagnitude(false),Settings.numberUnit)+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getStart() * l.beam.length * Units.lengthScale,Settings.valueUnit)+"</td>"
                    html = html+"<td>" +Settings.formatNumber(l.getLength()*l.beam.length * Units.lengthScale,Settings.valueUnit)+"</td>"
                    html = html+"</tr>"
                }
                html = html+"</table>"
            }
            html = html+"<br>"
        }
        return html
    }
    /**
     * Builds one table row: the beam and quantity labels, the series dimension, then the start,
     * end, min and max values. Each value is multiplied by s.scale and formatted with s.scaleKind,
     * so every series carries its own display unit.
     */
    private fun resultRow(beamNumber: String, quantity: String, s: Series, ratio: Double): String {
        var html = "<tr>"+
                htmlCell(beamNumber)

        html = html+htmlCell(quantity)

        html = html+("<td>"+s.dimension+"</td>")
        html = html+(htmlCell(Settings.formatNumber(s.startValue * s.scale,s.scaleKind)))
        html = html+(htmlCell(Settings.formatNumber(s.endValue   *   s.scale,s.scaleKind)))
        html = html+(htmlCell(Settings.formatNumber(s.minValue   *   s.scale,s.scaleKind)))
        html = html+(htmlCell(Settings.formatNumber(s.maxValue   *   s.scale,s.scaleKind)))
        // A ratio of -1 marks a row with no check, and then no u.c. cell is written. Ratios of 1.0
        // and above get the highlight cell. A ratio of 0.85 shows plainly, while 1.02 is highlighted.
        if (ratio > -1) {
            if (ratio < 1.0) {
                html = html+(htmlCell(Settings.formatNumber(ratio,Settings.numberUnit)))
            } else {
                html = html+(htmlHighlightCell(Settings.formatNumber(ratio,Settings.numberUnit)))
            }
        }
        html = html+(("</tr>"))
        return html
    }

    /**
     * Writes one row per support of the solver's structure whose beam is visible. Extra FEM
     * locations, internal hinges and imposed deflections are left out. Any exception while
     * building the table replaces the whole block with the heading and the exception text.
     */
    private fun reactionForces(solver: FemSolver): String {
        var html = ""
        try {
            html = html+("")
            html = html+("<br><b>Reaction forces</b><br>")
            html = html+("<table border=\"0\">")
            html = html+("<tr><th>Support#</th><th>p</th><th>F<sub>x</sub>"+
                         Units.forceUnit+"</th><th>F<sub>z</sub>"+
                         Units.forceUnit+"</th><th>M"+
                         Units.kiloMomentLabel+"</th></tr>")
            for (h in solver.getStructure().getHinges().filter {
                it.beam.isVisible && it.type != Settings.ElementType.stExtraFemLoc
                        && it.type != Settings.ElementType.stInternalHinge
                        && it.type != Settings.ElementType.stImposedDeflection}) {
                html = html+("<tr>")
                // The support number is the 1-based position in the full hinge list, so filtered
                // entries leave gaps. Hinges at list positions 0 and 2 show as 1 and 3.
                html = html+(htmlCell(
                        (solver.structure.hinges.indexOf(h) + 1).toString()))
                // If getSupport() returns null, both coordinates print as "null". The !! calls
                // below then throw, and the catch replaces the table.
                html = html+(("<td>("+
                              h.getSupport()?.let { Settings.formatNumber(it.x,Settings.valueUnit) }+", "+
                              h.getSupport()?.let { Settings.formatNumber(it.y,Settings.valueUnit) }+")</td>"))
                // angle is subtracted from the support node's offset to get the rotation angle
                // used by the two force columns below.
                val angle = h.getAngle()
                // Each node owns three consecutive entries in the force and displacement vectors:
                // index 3*n is x, 3*n+1 is z, 3*n+2 is rotation. For node 2 that is entries 6, 7
                // and 8. If the support is not in solver.nodes, indexOf gives -1 and the index
                // goes out of range; the catch below then shows the error in place of the table.
                val hnode = solver.nodes.indexOf(h.getSupport())
                // node forces minus spring forces, rotated by the node offset relative to the support angle
                html = html+("<td>" +Settings.formatNumber(
                        ((solver.getForceVector()[3 * hnode]
                                - (solver.getDisplacementVector()[3 * hnode] * h.stiffnessX))
                                * cos(h.getSupport()!!.offset - angle)
                                + solver.getForceVector()[3 * hnode + 1]
                                * sin(h.getSupport()!!.offset - angle))
                        * Units.kiloForceFactor,Settings.numberUnit) +"</td>")
                // With a rotation angle of zero the columns reduce to Fx minus the x spring force
                // and Fz minus the z spring force. At 90 degrees the x column becomes Fz and the z
                // column becomes minus Fx, ignoring the spring terms.
                html = html+("<td>" +Settings.formatNumber(
                        ((solver.getForceVector()[3 * hnode + 1]
                                - (solver.getDisplacementVector()[3 * hnode + 1] * h.stiffnessZ))
                                * cos(h.getSupport()!!.offset - angle)
                                - solver.getForceVector()[3 * hnode]
                                        * sin(h.getSupport()!!.offset - angle))
                           * Units.kiloForceFactor,Settings.numberUnit) + "</td>")
                // The moment is not rotated, because a rotation within the plane leaves the
                // out-of-plane moment unchanged. Only the rotational spring force is subtracted.
                html = html+("<td>" +
                                (Settings.formatNumber(
                                    (solver.getForceVector()[3 * hnode + 2]
                                        - (solver.getDisplacementVector()[3 * hnode + 2] * h.stiffnessPhi))
                                    * Units.kiloMomentFactor, Settings.numberUnit) + "</td>"))
                html = html+("</tr>")
            }
            html = html+("</table>")
        } catch (e: Exception) {
            html = "<br><b>Reaction forces</b><br>" + e + "<br>"
        }
        return html
    }

    /**
     * Writes eleven rows for each visible beam, and only the first row carries the beam number.
     * Internal forces, rotation and deflections pass -1 and get no u.c. cell. The four stress rows
     * pass their check ratio. An exception anywhere replaces the whole block with the heading and
     * the message.
     */
    private fun beamResults(solver: FemSolver): String {
        var html = ""
        try {
            html = html+("<b>Results</b><br>")
            html = html+("<table border=\"0\">")
            html = html+("<tr>")+
                    ("<th>Beam#</th>")+
                    ("<th></th>")+
                    ("<th></th>")
            html = html+("<th>p<sub>i</sub></th>")+
                    ("<th>p<sub>j</sub></th>")+
                    ("<th>min</th>")+
                    ("<th>max</th>")+
                    ("<th>u.c.</th>")+
                    ("</tr>")
            for (b in solver.getStructure().getBeams().filter { it.isVisible }) {
                html = html+resultRow(b.index.toString(), "M", b.getFemResult(solver).moment,-1.0)
                html = html+resultRow("", "V",b.getFemResult(solver).shear,-1.0)
                html = html+resultRow("", "N",b.getFemResult(solver).normal,-1.0)
                html = html+resultRow("", "&sigma;<sub>M</sub>",b.getFemResult(solver).stressM, b.getFemResult(solver).momentCheck.ratio)
                html = html+resultRow("", "&sigma;<sub>N</sub>",b.getFemResult(solver).stressN, b.getFemResult(solver).normalCheck.ratio)
                html = html+resultRow("", "&tau;",b.getFemResult(solver).tau,b.getFemResult(solver).shearCheck.ratio)
                html = html+resultRow(
                        "",
                        "&sigma;<sub>tot</sub>",
                        b.getFemResult(solver).stressTotal,
                        b.getFemResult(solver).totalCheck.ratio)
                html = html+resultRow("", "&phi;",b.getFemResult(solver).phi,-1.0)
                html = html+resultRow("", "&delta;<sub>x</sub>",b.getFemResult(solver).deltaX,-1.0)
                html = html+resultRow("", "&delta;<sub>z</sub>",b.getFemResult(solver).deltaZ,-1.0)
                html = html+resultRow("", "&delta;<sub>tot</sub>",b.getFemResult(solver).deltaTotal,-1.0)
            }
            html = html+("</table>")
        } catch (e: Exception) {
            html = "<b>Results</b><br>" + e + "<br>"
        }
        return html
    }

    /// Builds the HTML report of the structure; the drawing state and settings are restored afterwards.

    fun toHtml(mStructure: TStructure): String {
        var html = ""
        // These saved values are restored in finally. showDimensions and showLoads are not saved
        // here because settingsSummary already restores them itself.
        val scale = Beam2DDrawer.getPixelSize()
        val refScale = Beam2DDrawer.getScaleReference()
        val savedLoadCase = mStructure.loadCase
        val showLabels = Settings.showLabels
        val showNodes = Settings.showNodes
        val drawbackup = mStructure.getDrawMain()
        try {
            val cd = SvgCanvas(mStructure)
            val b = mStructure.boundingRectangle
            // The longer side of the bounding box gets 640 pixels and the shorter side is scaled
            // in proportion, with at least 320. For example, a 20 by 5 box gives 640 by 320, and a
            // 10 by 8 box gives 640 by 512. Equal sides take the else branch and give 640 by 640.
            if (b.width > b.height) {
                mStructure.setDrawMain(
                        Beam2DDrawer(
                                mStructure,
                                640,
                                Math.max(320, (640 * b.height / b.width).toInt()),
                                1.0f,
                                cd))
            } else {
                mStructure.setDrawMain(
                        Beam2DDrawer(
                                mStructure,
                                Math.max(320, (640 * b.width / b.height).toInt()),
                                640,
                                1.0f,
                                cd))
            }
            // Fitting after the swap sizes the geometry to the new canvas instead of the
            // interactive one.
            mStructure.fitToView()
            // The stylesheets and scripts are linked by relative paths, so the report renders
            // fully only when those folders sit beside the saved file.
            html = html+("\n<!DOCTYPE html>\n"
                         + "<html lang=\"en\" xmlns:m=\"http://www.w3.org/1998/Math/MathML\">\n\n"
                         + "<head>\n"
                         + "\t<meta charset=\"utf-8\">\n"
                         + "\t<link rel=\"stylesheet\" href=\"http://fonts.googleapis.com/css?family=UnifrakturMaguntia\">\n"
                         + "\t<link rel=\"stylesheet\" href=\"mathscribe/jqmath-0.4.3.css\">\n\n"
                         + "\t<script src=\"mathscribe/jquery-1.4.3.min.js\"></script>\n"
                         + "\t<script src=\"mathscribe/jqmath-etc-0.4.6.min.js\" charset=\"utf-8\"></script>\n"
                         + "    <!--<script>M.MathPlayer = false; M.trustHtml = true;</script>-->\n\n"
                         + "    <link rel=\"stylesheet\" href=\"css/pretty.css\" />\n\n"
                         + "    </head>\n"
                         + "<body>\n")
            html = html+("<h1>Geometry</h1>")
            html = html+(settingsSummary(mStructure))
            // Labels and nodes are switched on after the summary drawing, so every drawing in the
            // load-case and combination sections shows them.
            Settings.showLabels = true
            Settings.showNodes = true
            html = html+(beamsSection(mStructure))
            html = html+(nodesSection(mStructure))
            html = html+(supportsSection(mStructure))
            html = html+(materialsSection(mStructure))
            html = html+(profilesSection(mStructure))
            // Both calls change mStructure.loadCase and recalculate. They must come last because
            // the earlier tables do not depend on an active case.
            html = html+(resultsSection(mStructure))
            html = html+(loadCombinationsSection(mStructure))

            html = html+("\n</body>\n</html>\n")
        } catch (e: Exception) {
            return "Oops, there is an error: " + e
        } finally {
            // Putting the original drawer and load case back leaves the caller's interactive view
            // exactly as it was before the report was built.
            mStructure.setDrawMain(drawbackup)
            mStructure.setLoadCase(savedLoadCase)
            Beam2DDrawer.setPixelSize(scale)
            Beam2DDrawer.setScaleReference(refScale)
            Settings.showLabels = showLabels
            Settings.showNodes = showNodes
        }
        return html
    }


}
