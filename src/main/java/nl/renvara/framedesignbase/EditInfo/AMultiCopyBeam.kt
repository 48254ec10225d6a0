/*
 * Makes repeated, evenly spaced copies of the selected beams. The button reads a count and an x
 * and y offset, and converts the offsets out of display units. It then copies every selected beam
 * once per step and shifts each copy by the offset times its step number. Finally it starts a
 * recalculation, clears the selection and closes. Invalid input shows a toast and leaves the
 * screen open.
 */
package nl.renvara.framedesignbase.EditInfo

import android.os.Bundle
import android.widget.Toast
import app.vallerio.Beam
import app.vallerio.TStructure
import app.databinding.ScrollFormBinding
import nl.renvara.framedesignbase.MyApp
import app.design.Settings
import app.json.structure.Units
import nl.renvara.framedesignbase.BaseActivity
import ui.StringIds

class AMultiCopyBeam : BaseActivity() {
    private val project: TStructure = MyApp.instance().document().structure()

    private lateinit var binding: ScrollFormBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScrollFormBinding.inflate(layoutInflater)
        setContentView(binding.root)
        (binding.textView8).text = Units.lengthUnit()
        (binding.textView9).text = Units.lengthUnit()
        binding.button2.setOnClickListener {
            try {
                var number = 0
                var dx = 0.0
                var dy = 0.0
                if (binding.editText7.text.toString().isNotEmpty()) {
                    // Empty fields count as 0. A count of 0, or no offset at all, makes the
                    // button do nothing.
                    number = binding.editText7.text.toString().toInt()
                }
                if (binding.editText5.text.toString().isNotEmpty()) {
                    dx =
                        Settings.parseNumber(binding.editText5.text.toString()) / Units.lengthFactor()
                }
                if (binding.editText6.text.toString().isNotEmpty()) {
                    dy =
                        Settings.parseNumber(binding.editText6.text.toString()) / Units.lengthFactor()
                }
                if ((dx != 0.0 || dy != 0.0) && number != 0) {
                    var i = 0
                    // The outer loop runs once per requested step, and each step copies every beam
                    // in selectedBeams.
                    while (i < number) {
                        for (b in project.selectedBeams) {
                            val b2: Beam = b.copy(binding.checkBox3.isChecked,
                                binding.checkBox4.isChecked
                            )
                            b2.moveBy(
                                b2.pi,
                                b2.pj,
                                dx * (i + 1),
                                dy * (i + 1)
                            )
                        }
                        i++
                    }

                    // The structure is recalculated once, after all copies exist, and the
                    // selection is then cleared.
                    project.recalculateAsync()
                    project.clearSelection()
                    finish()
                }
            } catch (e: Exception) {
                // Reached when the count is not a whole number or an offset cannot be parsed; the
                // form stays open for correction.
                Toast.makeText(applicationContext, getString(StringIds.error_invalid_input), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
