/*
 * Lets the user edit the force that the shared session has selected, then writes the edits back to
 * that force and starts a recalculation. loadInputs fills every input from the selected force,
 * shows only the inputs that fit its type, and sets up the next and previous buttons. saveInputs
 * reads the visible inputs back, storing location and length as fractions of the beam length.
 * Save, next and previous all call saveInputs first, then clear the selection or move it and
 * reload. The session has to have a selected force before onCreate, and it is written to storage
 * whenever the screen pauses or stops.
 */
package nl.renvara.framedesignbase.EditInfo

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.preference.PreferenceManager

import app.project.NodeStorage

import app.design.Settings

import kotlin.math.min

import nl.renvara.framedesignbase.MyApp
import nl.renvara.framedesignbase.R

import u8.LayoutIds
import u8.ViewIds

import nl.renvara.framedesignbase.BaseActivity

class AChangeForceSize : BaseActivity() {

    /**
     * Taken once, when the activity is constructed, and shared by every method here; its
     * selectedForce is the object being edited.
     */
    private val session = MyApp.activity().model().session()

    /**
     * Returns false, and shows a toast, when reading the fields fails, including on a null selected
     * force or load case; fields written before the failure keep their new values.
     */
    private fun saveInputs(): Boolean {
        // Worked example for the location: on a beam of length 5, an entered location of 2.5
        // stores start 0.5, and an entered 7 gives 1.4, which is cut to 1.0.
        try {
            val sess = session
            sess.selectedForce!!.label = findViewById<EditText>(ViewIds.forceLabel).text.toString()
            // location is stored relative to the beam length, capped at the beam end
            sess.selectedForce!!.start = min(findViewById<LL_LabelInputAndDimension>(ViewIds.forceLocation)
                    .getValue(convertUnits = true, saveToSettings = false)
                    / session.selectedForce!!.beam.length(), 1.0)
            // Only the inputs that belong to the force type are read back, so the force's other
            // fields keep their values.
            when (sess.selectedForce!!.type) {
                Settings.ForceType.ftForce -> {
                    sess.selectedForce!!.minY =
                            findViewById<LL_LabelInputAndDimension>(ViewIds.forceSize).getValue(convertUnits = true, saveToSettings = false)
                    sess.selectedForce!!.angle =
                            findViewById<LL_LabelInputAndDimension>(ViewIds.forceRotation).getValue(convertUnits = true, saveToSettings = false)
                    sess.selectedForce!!.isAbsoluteAngle = findViewById<CheckBox>(ViewIds.absoluteAngle).isChecked
                }
                // A moment stores only its size; its angle and absolute-angle flag are not
                // changed.
                Settings.ForceType.ftMoment -> sess.selectedForce!!.minY =
                        findViewById<LL_LabelInputAndDimension>(ViewIds.forceSize).getValue(convertUnits = true, saveToSettings = false)
                Settings.ForceType.ftDistributed -> {

                    sess.selectedForce!!.minY =
                            findViewById<LL_LabelInputAndDimension>(ViewIds.forceSize).getValue(convertUnits = true, saveToSettings = false)
                    // If the end input can't be read, the end value is set to the start value,
                    // giving a uniform load, and the save still goes on.
                    try {
                        sess.selectedForce!!.maxY =
                                findViewById<LL_LabelInputAndDimension>(ViewIds.forceSize2).getValue(convertUnits = true, saveToSettings = false)
                    } catch (e: Exception) {
                        sess.selectedForce!!.maxY = sess.selectedForce!!.minY
                    }
                    sess.selectedForce!!.angle =
                            findViewById<LL_LabelInputAndDimension>(ViewIds.forceRotation).getValue(convertUnits = true, saveToSettings = false)
                    sess.selectedForce!!.isAbsoluteAngle = findViewById<CheckBox>(ViewIds.absoluteAngle).isChecked
                }
                Settings.ForceType.ftTemperature -> {
                    // The top temperature goes into maxX and the bottom into minX, while the room
                    // temperature is written to the load case, not the force.
                    sess.selectedForce!!.maxX =
                            findViewById<LL_LabelInputAndDimension>(ViewIds.tempTop).getValue(convertUnits = true, saveToSettings = false)
                    sess.selectedForce!!.minX =
                            findViewById<LL_LabelInputAndDimension>(ViewIds.tempBottom).getValue(convertUnits = true, saveToSettings = false)
                    // With a null load case this throws, so the save fails with the toast after
                    // the two temperatures have already been written.
                    sess.loadCase!!.scale = findViewById<LL_LabelInputAndDimension>(ViewIds.tempRoom).getValue(convertUnits = true, saveToSettings = false)
                }
                Settings.ForceType.ftElongation -> {
                    // The input is divided by 1000, which mirrors the multiplication in
                    // loadInputs; for example, an entered 2 is stored as 0.002.
                    sess.selectedForce!!.margin =
                            findViewById<LL_LabelInputAndDimension>(ViewIds.elongation).getValue(convertUnits = true, saveToSettings = false) / 1000
                }
                else -> {
                }
            }

            // Only these three types use a length; like start, it is stored relative to the beam
            // length but is not capped at 1, so on a beam of 4 an entered length of 2 stores 0.5.
            if (arrayOf(
                            Settings.ForceType.ftDistributed,
                            Settings.ForceType.ftTemperature,
                            Settings.ForceType.ftElongation).contains(
                            sess.selectedForce!!.type)) {
                sess.selectedForce!!.length = findViewById<LL_LabelInputAndDimension>(ViewIds.forceLength)
                        .getValue(convertUnits = true, saveToSettings = false) / session.selectedForce!!.beam.length()
            }
            // The recalculation and refresh run only after every field has been written, and are
            // skipped when any read fails.
            sess.recalculateAsync()

            MyApp.refresh()
            return true
        } catch (e: Exception) {
            Toast.makeText(applicationContext, getString(R.string.error_invalid_input), Toast.LENGTH_SHORT).show()
            return false
        }
    }

    /**
     * Every input is bound to its field whatever the force type, and then visibility is chosen by
     * type. Any exception, such as a null selected force or load case, closes the activity.
     */
    private fun loadInputs() {
        try {
            findViewById<EditText>(ViewIds.forceLabel).setText(session.selectedForce!!.label)
            val tempTop = findViewById<LL_LabelInputAndDimension>(ViewIds.tempTop)
            bindInput(tempTop, session.selectedForce!!.maxX)
            val tempBottom = findViewById<LL_LabelInputAndDimension>(ViewIds.tempBottom)
            bindInput(tempBottom, session.selectedForce!!.minX)
            val tempRoom = findViewById<LL_LabelInputAndDimension>(ViewIds.tempRoom)
            bindInput(tempRoom, session.loadCase!!.scale)
            val forceSize = findViewById<LL_LabelInputAndDimension>(ViewIds.forceSize)
            bindInput(forceSize, session.selectedForce!!.minY)
            val forceSize2 = findViewById<LL_LabelInputAndDimension>(ViewIds.forceSize2)
            bindInput(forceSize2, session.selectedForce!!.maxY)
            val forceLocation = findViewById<LL_LabelInputAndDimension>(ViewIds.forceLocation)
            bindInput(forceLocation, session.selectedForce!!.start * session.selectedForce!!.beam.length())
            val forceLength = findViewById<LL_LabelInputAndDimension>(ViewIds.forceLength)
            bindInput(forceLength, session.selectedForce!!.length * session.selectedForce!!.beam.length())
            val forceRotation = findViewById<LL_LabelInputAndDimension>(ViewIds.forceRotation)
            bindInput(forceRotation, session.selectedForce!!.angle)
            val elongation = findViewById<LL_LabelInputAndDimension>(ViewIds.elongation)
            bindInput(elongation, session.selectedForce!!.margin)

            // Visibility is reset to the defaults on each call, so moving with next or previous
            // between forces of different types leaves no inputs shown from the earlier type.
            tempTop.visibility = View.GONE
            tempBottom.visibility = View.GONE
            tempRoom.visibility = View.GONE
            forceLength.visibility = View.GONE
            forceSize2.visibility = View.GONE
            elongation.visibility = View.GONE
            forceSize.visibility = View.VISIBLE
            forceRotation.visibility = View.VISIBLE
            val absoluteAngle = findViewById<CheckBox>(ViewIds.absoluteAngle)
            absoluteAngle.visibility = View.VISIBLE
            absoluteAngle.isChecked = session.selectedForce!!.isAbsoluteAngle

            when (session.selectedForce!!.type) {
                Settings.ForceType.ftForce -> {
                    forceSize.setDimension("[kN]")
                    forceSize.setValue(session.selectedForce!!.minY, true)
                }
                Settings.ForceType.ftMoment -> {
                    forceSize.setDimension("[kNm]")
                    forceSize.setValue(session.selectedForce!!.minY, true)
                    forceRotation.visibility = View.GONE
                    absoluteAngle.visibility = View.GONE
                }
                Settings.ForceType.ftDistributed -> {
                    // This keeps the end value following the start value for as long as the user
                    // has not made them differ. Example: with start 3, end 3 and tag 3, changing
                    // the start to 5 finds end 3 equal to tag 3, so the end becomes 5 and the tag
                    // 5. If the end had been 4, it would stay 4.
                    forceSize.setOnvalueChangedListener {
                        val endValue = findViewById<LL_LabelInputAndDimension>(ViewIds.forceSize2).getValue(convertUnits = false, saveToSettings = false)
                        val startValue = findViewById<LL_LabelInputAndDimension>(ViewIds.forceSize).getValue(convertUnits = false, saveToSettings = false)
                        if (forceSize.tag == endValue) {
                            findViewById<LL_LabelInputAndDimension>(ViewIds.forceSize2).setValue(
                                    startValue, false)
                        }
                        // The start value as it now reads, for the next change to compare with.
                        forceSize.tag = startValue
                    }
                    forceSize.setDimension("[kN/m]")
                    forceSize2.setDimension("[kN/m]")
                    forceSize.setValue(session.selectedForce!!.minY, true)
                    forceSize2.setValue(session.selectedForce!!.maxY, true)
                    // The tag records the start value as shown, which the end value is compared with.
                    forceSize.tag = forceSize.getValue(convertUnits = false, saveToSettings = false)
                    forceLength.visibility = View.VISIBLE
                    forceSize2.visibility = View.VISIBLE
                }
                Settings.ForceType.ftTemperature -> {
                    tempTop.setValue(session.selectedForce!!.maxX, true)
                    tempBottom.setValue(session.selectedForce!!.minX, true)
                    tempRoom.setValue(session.loadCase!!.scale, true)
                    tempTop.visibility = View.VISIBLE
                    tempBottom.visibility = View.VISIBLE
                    tempRoom.visibility = View.VISIBLE
                    forceLength.visibility = View.VISIBLE
                    forceSize.visibility = View.GONE
                    forceSize2.visibility = View.GONE
                    forceRotation.visibility = View.GONE
                    absoluteAngle.visibility = View.GONE
                }
                Settings.ForceType.ftElongation -> {
                    // The stored value is shown times 1000, the inverse of the division in
                    // saveInputs.
                    elongation.setValue(session.selectedForce!!.margin * 1000, true)
                    elongation.visibility = View.VISIBLE
                    forceLength.visibility = View.VISIBLE
                    forceSize.visibility = View.GONE
                    forceSize2.visibility = View.GONE
                    forceRotation.visibility = View.GONE
                    absoluteAngle.visibility = View.GONE
                }
                else -> {
                }
            }

            // A missing neighbour makes its button INVISIBLE rather than GONE, so the layout keeps
            // its place.
            val bNext = findViewById<ImageButton>(ViewIds.nextForce)
            bNext.visibility = View.VISIBLE
            if (session.selectedForce!!.next == null)
                bNext.visibility = View.INVISIBLE

            val bPrev = findViewById<ImageButton>(ViewIds.previousForce)
            bPrev.visibility = View.VISIBLE
            if (session.selectedForce!!.previous == null)
                bPrev.visibility = View.INVISIBLE

        } catch (e: Exception) {
            // Closing the screen here means a force that can't be shown is never edited
            // half-loaded.
            finish()
        }
    }

    /**
     * On a failed save the screen stays open with the user's input. On success the selection is
     * cleared before the activity closes.
     */
    private fun onSaveClicked(v: View) {
        if (!saveInputs())
            return
        session.selectedForce = null
        finish()
    }

    private fun onNextClicked(v: View) {
        // These guards return before any save, so tapping at the end of the chain saves nothing.
        if (session.selectedForce == null)
            return
        if (session.selectedForce!!.next == null)
            return
        // This runs only when a next force exists, so the save is never followed by a move to
        // null; a failed save stays on the current force.
        if (!saveInputs())
            return
        session.selectedForce = session.selectedForce!!.next
        loadInputs()
    }

    private fun onPrevClicked(v: View) {
        if (session.selectedForce == null)
            return
        if (session.selectedForce!!.previous == null)
            return
        // This runs only when a previous force exists, so the save is never followed by a move to
        // null; a failed save stays on the current force.
        if (!saveInputs())
            return
        session.selectedForce = session.selectedForce!!.previous
        loadInputs()
    }

    /**
     * Stores the checkbox state under the same key and default that onCreate reads; apply writes
     * the change in the background.
     */
    private fun onAlwaysShowChanged(prefs: SharedPreferences, v: View) {
        val editor = prefs.edit()
        editor.putBoolean("op_alwaysShowForceAfterInput", findViewById<CheckBox>(ViewIds.alwaysShowForceAfterInput).isChecked)
        editor.apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.change_force_size)

        // Without a selected force the screen closes before loadInputs and before any click
        // listeners are attached.
        if (session.selectedForce == null) {
            finish()
            return
        }

        // The inputs are filled before the listeners are set, so the first values shown come from
        // the selected force.
        loadInputs()

        findViewById<Button>(ViewIds.saveForce).setOnClickListener { onSaveClicked(it) }

        findViewById<ImageButton>(ViewIds.nextForce).setOnClickListener { onNextClicked(it) }

        findViewById<ImageButton>(ViewIds.previousForce).setOnClickListener { onPrevClicked(it) }

        // The default preferences of the application context are used, so the flag is shared with
        // other screens that read the same key.
        val prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context())

        findViewById<CheckBox>(ViewIds.alwaysShowForceAfterInput).apply {
            isChecked = prefs.getBoolean("op_alwaysShowForceAfterInput", true)
            setOnClickListener { onAlwaysShowChanged(prefs, it) }
        }
    }

    override fun onStop() {
        // The session is written here and in onPause, so leaving the screen normally saves it
        // twice, with onPause running first.
        NodeStorage.save(session)
        super.onStop()
    }

    override fun onPause() {
        NodeStorage.save(session)
        super.onPause()
    }
}
