/*
 * Lets the user edit one support of the structure, the one held in the repository's selectedHinge,
 * and step to its previous or next neighbour. onCreate builds the support-type spinner rows and
 * the preference checkbox. onStart calls bindSupport to copy the support into the form and wire
 * the buttons, and saveSupport copies the form back, returning false with a toast on bad input.
 * Ok, Previous and Next only leave a support after saveSupport returns true. The companion's index
 * constants tie the spinner positions to the types in onCreate, bindSupport, saveSupport and the
 * adapter, which also shows or hides form sections; onStop writes the structure to storage.
 */
package nl.renvara.framedesignbase.EditInfo

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.preference.PreferenceManager

import app.project.NodeStorage

import app.vallerio.BeamConnection
import app.vallerio.TStructure

import app.json.structure.Units

import app.common.Geometry
import app.design.Settings
import app.design.Settings.ElementType

import nl.renvara.framedesignbase.MyApp

import res.ButtonRes
import res.LayoutIds
import res.StringIds
import res.ViewIds

import nl.renvara.framedesignbase.BaseActivity

class AChangeSupport : BaseActivity() {

    /**
     * Spinner positions of the support types. onCreate inserts the rows in this order, bindSupport
     * maps a type to its position, saveSupport maps a position back and the adapter tests them, so
     * adding or reordering a type means changing all of these together.
     */
    companion object {
      private val HINGE_INDEX = 0
      private val HINGE_ROLLER_INDEX = 1
      private val FIXED_INDEX = 2
      private val FIXED_FREE_INDEX = 3
      private val FIXED_ROLLER_INDEX = 4
      private val INTERNAL_HINGE_INDEX = 5
      private val EXTRA_FEM_LOC_INDEX = 6
      private val IMPOSED_DEFLECTION_INDEX = 7
      private val SPRING_INDEX = 8
    }

    /**
     * Set from selectedHinge in onCreate and replaced on Previous/Next; bindSupport and
     * saveSupport dereference it with !!, so they rely on it being set before onStart.
     */
    private var support: BeamConnection? = null	// Support being edited

    /**
     * Taken once when the activity is constructed; its selectedHinge says which support to edit,
     * and onStop saves this whole structure.
     */
    private var repository: TStructure = MyApp.instance().project().structure()

    /**
     * Spinner rows, one map per type with keys Name and Icon, at the positions given by the
     * constants above.
     */
    private val menuItems = ArrayList<HashMap<String, Any?>>()

    /**
     * Fills the form from support and registers the button listeners again; it runs from onStart
     * and after each successful Previous/Next.
     */
    private fun bindSupport() {
      findViewById<View>(ViewIds.btnOk).setOnClickListener(
        View.OnClickListener {
          // On success the selection is cleared before finishing; on failure the activity stays
          // open with the user's input.
          if (saveSupport()) {
            repository.selectedHinge = null
            finish()
          }
        })

      findViewById<View>(ViewIds.btnClearDisplacementX).setOnClickListener(
        View.OnClickListener { (findViewById<View>(ViewIds.etDisplacementX) as EditText).setText("") })

      findViewById<View>(ViewIds.btnClearDisplacementZ).setOnClickListener(
        View.OnClickListener { (findViewById<View>(ViewIds.etDisplacementZ) as EditText).setText("") })

      findViewById<View>(ViewIds.btnClearRotation).setOnClickListener(
        View.OnClickListener { (findViewById<View>(ViewIds.etRotation) as EditText).setText("") })

      findViewById<View>(ViewIds.btnPrevious).setOnClickListener(View.OnClickListener {
        if (support != null) {
          // The neighbour becomes the selection first; if it is null nothing is saved and the
          // button does nothing, and if the save fails the else branch puts the current support
          // back.
          repository.selectedHinge = support!!.previous

          // Check if link is existing
          if (repository.selectedHinge != null) {
            // Save the current settings
            if (saveSupport()) {
              // Switch to the neighbour and refill the form from it.
              support = repository.selectedHinge
              bindSupport()
            } else
              repository.selectedHinge = support // Undo change in support
          }
        }
      })

      findViewById<View>(ViewIds.btnNext).setOnClickListener(
        View.OnClickListener {
          // As with Previous, a failed save keeps the current support and its input on screen.
          repository.selectedHinge = support!!.next

          // Check if a next support exists
          if (repository.selectedHinge != null) {
            // Save the current settings
            if (saveSupport()) {
              support = repository.selectedHinge
              bindSupport()
            } else
              repository.selectedHinge = support // Undo change in support
          }
        })

      // Start filling in the screen with good values
      (findViewById<View>(ViewIds.cbAngleAbsolute) as CheckBox).setChecked(
        support!!.isAngleAbsolute
      )
      // saveSupport writes the box back, so it shows the support's own switch.
      (findViewById<View>(ViewIds.cbEnabled) as CheckBox).setChecked(support!!.isEnabled)
      // Shown as stored in localAngle; saveSupport reads it back with the same getValue call.
      setDimensionValue(
        (findViewById<View>(ViewIds.cc_supportRotation) as LL_LabelInputAndDimension),
        support!!.localAngle
      )
      // Location is stored as a fraction of the beam length and shown as a distance: position 0.25
      // on a beam of length 8 shows 2, and saveSupport divides 2 by 8 to get 0.25 back.
      setDimensionValue(
        (findViewById<View>(ViewIds.cc_supportLocation) as LL_LabelInputAndDimension),
        support!!.position * support!!.beam.length()
      )

      if (support!!.type === ElementType.stImposedDeflection) {
        // An imposed value equal to Geometry.undefinedValue() means nothing is imposed and is
        // shown as an empty box; saveSupport turns an empty box back into that value.
        val d: Double = Geometry.undefinedValue()

        // The stored displacement times 1000 and Units.millimeterFactor gives the value shown
        // beside the millimetre label: with a factor of 1, a stored 0.005 shows as 5 to two
        // decimals.
        if (support!!.displacementX != d) (findViewById<View>(ViewIds.etDisplacementX) as EditText).setText(
          Settings.formatNumber(
            support!!.displacementX * 1000.0 * Units.millimeterFactor,
            2
          )
        ) else (findViewById<View>(ViewIds.etDisplacementX) as EditText).setText("")
        if (support!!.displacementZ != d) (findViewById<View>(ViewIds.etDisplacementZ) as EditText).setText(
          Settings.formatNumber(
            support!!.displacementZ * 1000.0 * Units.millimeterFactor,
            2
          )
        ) else (findViewById<View>(ViewIds.etDisplacementZ) as EditText).setText("")
        // Rotation is stored in radians and shown in degrees: π/2 shows as 90.
        if (support!!.rotation != d) (findViewById<View>(ViewIds.etRotation) as EditText).setText(
          Settings.formatNumber(support!!.rotation * 180 / Math.PI, 2)
        ) else (findViewById<View>(ViewIds.etRotation) as EditText).setText("")
      }

      // Set the units of the textfields
      (findViewById<View>(ViewIds.tvUnitDisplacementX) as TextView).setText(Units.millimeterLabel)
      (findViewById<View>(ViewIds.tvUnitDisplacementZ) as TextView).setText(Units.millimeterLabel)

      // Stiffness fields are filled only for spring supports.
      if (support!!.type === ElementType.stSpring) {
        setDimensionValue(
          (findViewById<View>(ViewIds.cc_SupportSpringStiffnessX) as LL_LabelInputAndDimension),
          support!!.stiffnessX
        )
        setDimensionValue(
          (findViewById<View>(ViewIds.cc_SupportSpringStiffnessZ) as LL_LabelInputAndDimension),
          support!!.stiffnessZ
        )
        setDimensionValue(
          (findViewById<View>(ViewIds.cc_SupportSpringStiffnessPhi) as LL_LabelInputAndDimension),
          support!!.stiffnessPhi
        )
      }

      // Types without a case here leave the spinner selection unchanged.
      when (support!!.type) {
        ElementType.stHinge -> (findViewById<View>(ViewIds.spSupportType) as Spinner).setSelection(
          HINGE_INDEX
        )

        ElementType.stHingeRoller -> (findViewById<View>(ViewIds.spSupportType) as Spinner).setSelection(
          HINGE_ROLLER_INDEX
        )

        ElementType.stFixed -> (findViewById<View>(ViewIds.spSupportType) as Spinner).setSelection(
          FIXED_INDEX
        )

        ElementType.stFixedFree -> (findViewById<View>(ViewIds.spSupportType) as Spinner).setSelection(
          FIXED_FREE_INDEX
        )

        ElementType.stFixedRoller -> (findViewById<View>(ViewIds.spSupportType) as Spinner).setSelection(
          FIXED_ROLLER_INDEX
        )

        ElementType.stInternalHinge -> (findViewById<View>(ViewIds.spSupportType) as Spinner).setSelection(
          INTERNAL_HINGE_INDEX
        )

        ElementType.stExtraFemLoc -> (findViewById<View>(ViewIds.spSupportType) as Spinner).setSelection(
          EXTRA_FEM_LOC_INDEX
        )

        ElementType.stImposedDeflection -> (findViewById<View>(ViewIds.spSupportType) as Spinner).setSelection(
          IMPOSED_DEFLECTION_INDEX
        )

        ElementType.stSpring -> (findViewById<View>(ViewIds.spSupportType) as Spinner).setSelection(
          SPRING_INDEX
        )
        else -> {
        }
      }

      // Set only visible the previous button and next button if existing
      findViewById<View>(ViewIds.btnPrevious).setVisibility(View.VISIBLE)
      // The VISIBLE just above matters because bindSupport reruns after each step and the button
      // may be hidden from the last support; INVISIBLE, unlike GONE, keeps its space in the
      // layout.
      if (support!!.previous == null) findViewById<View>(ViewIds.btnPrevious).setVisibility(
        View.INVISIBLE
      )

      // Same reset-then-hide rule for Next.
      findViewById<View>(ViewIds.btnNext).setVisibility(View.VISIBLE)
      if (support!!.next == null) findViewById<View>(
        ViewIds.btnNext
      ).setVisibility(View.INVISIBLE)
    }

    /**
     * Reads every control in turn into support and returns true, or shows the invalid-input toast
     * and returns false when any read or parse throws.
     */
    private fun saveSupport(): Boolean {
      try {
        // Save support address location
        val d: Double = (findViewById<View>(ViewIds.cc_supportLocation) as LL_LabelInputAndDimension).getValue(
          true,
          false
        )
        // Inverse of the display in bindSupport: the entered distance becomes a fraction of the
        // beam length.
        support!!.position = d / support!!.beam.length()
        support!!.localAngle = (findViewById<View>(ViewIds.cc_supportRotation) as LL_LabelInputAndDimension).getValue(
          true,
          false
        )
        support!!.isAngleAbsolute =
          (findViewById<View>(ViewIds.cbAngleAbsolute) as CheckBox).isChecked()
        support!!.isEnabled =
          (findViewById<View>(ViewIds.cbEnabled) as CheckBox).isChecked()

        // Set all the imposed deformations to null
        support!!.rotation = Geometry.undefinedValue()
        support!!.displacementX = Geometry.undefinedValue()
        support!!.displacementZ = Geometry.undefinedValue()

        // If type is imposed deflection, then get the imposed displacements
        val selectedItem: Int
        // Because the imposed values were cleared just above, any type other than imposed
        // deflection saves with nothing imposed.
        selectedItem =
          (findViewById<View>(ViewIds.spSupportType) as Spinner).getSelectedItemPosition()
        // A position outside 0 to 8, such as -1 when nothing is selected, matches no branch and
        // leaves type unchanged.
        if (selectedItem == HINGE_INDEX) support!!.type = ElementType.stHinge else if (selectedItem == HINGE_ROLLER_INDEX) support!!.type =
          ElementType.stHingeRoller else if (selectedItem == FIXED_INDEX) support!!.type =
          ElementType.stFixed else if (selectedItem == FIXED_FREE_INDEX) support!!.type =
          ElementType.stFixedFree else if (selectedItem == FIXED_ROLLER_INDEX) support!!.type =
          ElementType.stFixedRoller else if (selectedItem == INTERNAL_HINGE_INDEX) support!!.type =
          ElementType.stInternalHinge else if (selectedItem == EXTRA_FEM_LOC_INDEX) support!!.type =
          ElementType.stExtraFemLoc else if (selectedItem == IMPOSED_DEFLECTION_INDEX) {
          support!!.type = ElementType.stImposedDeflection
          // Only filled boxes are parsed; an empty one keeps the undefined value set above.
          // Focusing each box before its parse means that, if parseNumber throws, focus is left on
          // the box that failed when the toast appears.
          if ((findViewById<View>(ViewIds.etDisplacementX) as EditText).getText()
              .toString() != ""
          ) {
            (findViewById<View>(ViewIds.etDisplacementX) as EditText).requestFocus()
            // The box is in the millimetre unit shown, as on the surface; dividing by 1000 and by
            // Units.millimeterFactor gives the stored value. With a factor of 1, entering 5 stores
            // 0.005.
            support!!.displacementX = Settings.parseNumber(
              (findViewById<View>(ViewIds.etDisplacementX) as EditText).getText().toString()
            ) / 1000.0 / Units.millimeterFactor
          }
          if ((findViewById<View>(ViewIds.etDisplacementZ) as EditText).getText()
              .toString() != ""
          ) {
            (findViewById<View>(ViewIds.etDisplacementZ) as EditText).requestFocus()
            support!!.displacementZ = Settings.parseNumber(
              (findViewById<View>(ViewIds.etDisplacementZ) as EditText).getText().toString()
            ) / 1000.0 / Units.millimeterFactor
          }
          if ((findViewById<View>(ViewIds.etRotation) as EditText).getText()
              .toString() != ""
          ) {
            (findViewById<View>(ViewIds.etRotation) as EditText).requestFocus()
            // Degrees back to radians: 90 becomes π/2.
            support!!.rotation = Settings.parseNumber(
              (findViewById<View>(ViewIds.etRotation) as EditText).getText().toString()
            ) * Math.PI / 180.0
          }
        } else if (selectedItem == SPRING_INDEX) {
          // Each stiffness box is focused before it is read, so if getValue throws the focus stays
          // on that box.
          support!!.type = ElementType.stSpring
          (findViewById<View>(ViewIds.cc_SupportSpringStiffnessX) as LL_LabelInputAndDimension).requestFocus()
          support!!.stiffnessX =
            (findViewById<View>(ViewIds.cc_SupportSpringStiffnessX) as LL_LabelInputAndDimension).getValue(
              true,
              false
            )
          (findViewById<View>(ViewIds.cc_SupportSpringStiffnessZ) as LL_LabelInputAndDimension).requestFocus()
          support!!.stiffnessZ =
            (findViewById<View>(ViewIds.cc_SupportSpringStiffnessZ) as LL_LabelInputAndDimension).getValue(
              true,
              false
            )
          (findViewById<View>(ViewIds.cc_SupportSpringStiffnessPhi) as LL_LabelInputAndDimension).requestFocus()
          support!!.stiffnessPhi =
            (findViewById<View>(ViewIds.cc_SupportSpringStiffnessPhi) as LL_LabelInputAndDimension).getValue(
              true,
              false
            )
        }
        return true
      } catch (ex: Exception) {
        // Any exception from a read or parse ends up here; the caller then keeps the current
        // support.
        Toast.makeText(
          applicationContext, getResources().getString(
            StringIds.error_invalid_input
          ), Toast.LENGTH_SHORT
        ).show()
        return false
      } finally {
        // Runs after both the true and the false return.
        MyApp.structureChanged()
      }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(LayoutIds.activity_change_support)

      // If there is no selected support, then the activity is finished
      if (repository.selectedHinge == null) {
        // finish() inside onCreate ends the activity without onStart running, so bindSupport is
        // not reached with support unset.
        finish()
        return
      }

      // ArrayList.add(index, element) needs each index to be at most the current size, so the rows
      // are added in ascending constant order: 0 on the empty list, then 1, and so on up to 8.
      var map: HashMap<String, Any?>
      map = HashMap<String, Any?>()
      map.put(
        "Name",
        getResources().getString(StringIds.menu_support_hinge)
      )
      map.put("Icon", ButtonRes.support_hinge)
      menuItems.add(HINGE_INDEX, map)

      map = HashMap<String, Any?>()
      map.put(
        "Name",
        getResources().getString(StringIds.menu_support_hinge_roller)
      )
      map.put("Icon", ButtonRes.support_hinge_roller)
      menuItems.add(HINGE_ROLLER_INDEX, map)

      map = HashMap<String, Any?>()
      map.put(
        "Name",
        getResources().getString(StringIds.menu_support_fixed)
      )
      map.put("Icon", ButtonRes.support_fixed)
      menuItems.add(FIXED_INDEX, map)

      // The fixed-free and fixed-roller rows both use this icon.
      val img: Int = ButtonRes.support_fixed_free

      map = HashMap<String, Any?>()
      map.put(
        "Name",
        getResources().getString(StringIds.menu_support_fixed_free)
      )
      map.put("Icon", img)
      menuItems.add(FIXED_FREE_INDEX, map)

      map = HashMap<String, Any?>()
      map.put(
        "Name",
        getResources().getString(StringIds.menu_support_fixed_roller)
      )
      map.put("Icon", img)
      menuItems.add(FIXED_ROLLER_INDEX, map)

      map = HashMap<String, Any?>()
      map.put(
        "Name",
        getResources().getString(StringIds.menu_support_internal_hinge)
      )
      map.put("Icon", ButtonRes.support_internal_hinge)
      menuItems.add(INTERNAL_HINGE_INDEX, map)

      map = HashMap<String, Any?>()
      map.put(
        "Name",
        getResources().getString(StringIds.menu_support_inspection_point)
      )
      map.put("Icon", ButtonRes.support_inspection_point)
      menuItems.add(EXTRA_FEM_LOC_INDEX, map)

      map = HashMap<String, Any?>()
      map.put(
        "Name",
        getResources().getString(StringIds.menu_support_imposed_deflection)
      )
      map.put("Icon", ButtonRes.support_imposed_deflection)
      menuItems.add(IMPOSED_DEFLECTION_INDEX, map)

      map = HashMap<String, Any?>()
      map.put(
        "Name",
        getResources().getString(StringIds.menu_support_spring)
      )
      map.put("Icon", ButtonRes.support_spring)
      menuItems.add(SPRING_INDEX, map)

      // Maps Name to tvName and Icon to ivIcon in row_support_type, though the overridden getView
      // does that binding itself.
      val sa = SupportTypeAdapter(
        getApplicationContext(),
        menuItems,
        LayoutIds.row_support_type,
        arrayOf<String>("Name", "Icon"),
        intArrayOf(
          ViewIds.tvName,
          ViewIds.ivIcon
        )
      )
      (findViewById<View>(ViewIds.spSupportType) as Spinner).setAdapter(sa)

      // The support that has been selected for modification
      support = repository.selectedHinge

      // Set always show support switch
      val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext())

      // Set initial state of the checkbox based on saved preference
      (findViewById<View>(ViewIds.cbAlwaysShowSupport) as CheckBox).setChecked(
        sharedPreferences.getBoolean(
          "op_alwaysShowSupportAfterInput", true
        )
      )

      (findViewById<View>(ViewIds.cbAlwaysShowSupport) as CheckBox).setOnClickListener(
        View.OnClickListener {
          // Writes the box's state under the same key read above, where true is used when nothing
          // has been stored yet; commit writes synchronously before returning.
          val sp: SharedPreferences.Editor =
            sharedPreferences.edit()

          val value: Boolean =
            (findViewById<View>(ViewIds.cbAlwaysShowSupport) as CheckBox).isChecked()
          sp.putBoolean("op_alwaysShowSupportAfterInput", value)
          sp.commit()
        })
    }

    override fun onStart() {
      super.onStart()
      // The form is refilled each time the activity starts again, so it shows what support now
      // holds.
      bindSupport()
    }

    // Persist the structure when the activity stops
    override fun onStop() {
      // Saves the whole structure on every stop, including after Ok finishes the activity.
      NodeStorage.save(repository)
      super.onStop()
    }

    /**
     * SimpleAdapter subclass that inflates and fills each row itself and, as a side effect, shows
     * or hides form sections of the activity for the spinner's selected type.
     */
    private inner class SupportTypeAdapter(
      context: Context,
      data: MutableList<out MutableMap<String, *>>,
      layout: Int,
      from: Array<String>,
      to: IntArray
    ) : SimpleAdapter(context, data, layout, from, to) {
      /**
       * The visibility steps below test the spinner's current selection, not position, so they
       * give the same result whichever row is being drawn.
       */
      override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var currentView: View? = convertView
        if (currentView == null) currentView =
          layoutInflater.inflate(LayoutIds.row_support_type, null)
        // Rows are the maps from menuItems: Name holds a String and Icon a drawable resource id
        // Int.
        val item = getItem(position) as HashMap<String, *>

        (currentView!!.findViewById<View?>(ViewIds.tvName) as TextView).setText(
          item.get("Name") as String?
        )
        (currentView.findViewById<View?>(ViewIds.ivIcon) as ImageView).setImageResource(
          item.get("Icon") as Int
        )
        // The internal hinge and extra FEM location types hide rotation, absolute angle and
        // enabled; saveSupport still reads those controls.
        val hideSupportControls: Boolean =
          ((findViewById<View>(ViewIds.spSupportType) as Spinner).getSelectedItemPosition() ==
              INTERNAL_HINGE_INDEX
              || (findViewById<View>(ViewIds.spSupportType) as Spinner).getSelectedItemPosition() ==
              EXTRA_FEM_LOC_INDEX)
        findViewById<View>(ViewIds.cc_supportRotation).setVisibility(if (hideSupportControls) View.GONE else View.VISIBLE)
        findViewById<View>(ViewIds.cbAngleAbsolute).setVisibility(if (hideSupportControls) View.GONE else View.VISIBLE)
        findViewById<View>(ViewIds.cbEnabled).setVisibility(if (hideSupportControls) View.GONE else View.VISIBLE)


        // Only visible if value imposed deflection is selected of the spinner
        val showImposed: Boolean =
          ((findViewById<View>(ViewIds.spSupportType) as Spinner).getSelectedItemPosition() ==
              IMPOSED_DEFLECTION_INDEX)
        // The imposed-deflection table shows only for that type, matching the boxes saveSupport
        // parses for it.
        findViewById<View>(ViewIds.tlImposedDeflection).setVisibility(if (showImposed) View.VISIBLE else View.GONE)


        // Only visible if spring stiffness is selected in the spinner
        val showSpring: Boolean =
          ((findViewById<View>(ViewIds.spSupportType) as Spinner).getSelectedItemPosition() ==
              SPRING_INDEX)
        // The spring table shows only for the spring type, whose stiffnesses saveSupport reads.
        findViewById<View>(ViewIds.tlSpring).setVisibility(if (showSpring) View.VISIBLE else View.GONE)

        return currentView
      }
    }
  }
