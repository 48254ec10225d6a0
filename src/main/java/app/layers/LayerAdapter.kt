/*
 * Binds a list of Layer entries to ListView rows, each showing the layer's profile name, number,
 * color swatch and a checkbox for its selected flag. getView inflates a row once and caches its
 * child views in a ViewHolder kept in the view's tag, so recycled rows reuse those lookups.
 * Checkbox clicks write into the same Layer objects the caller passed in, and items exposes them.
 */
package app.layers

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import app.base.LayoutIds
import app.base.ViewIds

class LayerAdapter(context: Activity, list: List<Layer>) :
    ArrayAdapter<Layer>(context, LayoutIds.layer_row, list)  {

        val items: List<Layer>
            get() = mItems


        private val activity: Activity
        private var mItems: List<Layer>

        inner class ViewHolder {
            var numberView: TextView? = null
            var nameView: TextView? = null
            var checkBox: CheckBox? = null
            var frame: FrameLayout? = null
        }

        init {
            activity = context
            mItems = list
        }

        private fun onCheckChanged(adapter: LayerAdapter, i: Int, v: View) {
            // The checkbox state goes straight into the Layer, so callers read selections through
            // items with no separate save step.
            adapter.mItems[i].selected = (v as android.widget.CheckBox).isChecked()
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            var view = view

            if (view == null) {
                view = activity.layoutInflater.inflate(LayoutIds.layer_row, null)
                var holder = ViewHolder()

                // find the views
                holder.numberView = view.findViewById(ViewIds.layer_number)
                holder.nameView = view.findViewById(ViewIds.layer_name)
                holder.checkBox = view.findViewById(ViewIds.layer_check)
                holder.frame = view.findViewById(ViewIds.layer_color)

                // set the view holder
                view.tag = holder
            }
            // A recycled row already carries its holder in the tag, so the id lookups run once per
            // inflated view.
            var holder = view!!.tag as ViewHolder

            // the listener must use the position of this row, also for a recycled view
            view.findViewById<View>(ViewIds.layer_check).setOnClickListener {view -> this@LayerAdapter.onCheckChanged(this@LayerAdapter,i,view)}

            // set the data
            holder.nameView!!.text = mItems[i].profile!!.name
            holder.numberView!!.text = "Layer " + mItems[i].number
            holder.checkBox!!.isChecked = mItems[i].selected
            // Every row needs a non-null profile, and the profile's colorIndex is passed directly
            // as the background color int.
            holder.frame!!.setBackgroundColor(mItems[i].profile!!.colorIndex)
            return view
        }
    }
