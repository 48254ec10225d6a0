/*
 * Binds structures to list rows showing the name, the last-modified time of data.json and a
 * screenshot thumbnail. The structure open in the model is captured when the adapter is built. It
 * is found by comparing its file path with each data path and is shown in bold. The first time
 * that row is bound, the main surface writes a fresh screenshot into the structure's folder.
 * Selected structures show a check icon in the screenshot slot. The others load their screenshot
 * through Glide with caching off, so a rewritten file is read again.
 */
package app.project2

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.vallerio.TStructure

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import nl.renvara.framedesignbase.Main.VMainSurface
import nl.renvara.framedesignbase.MyApp

import u8.ButtonRes
import u8.LayoutIds
import u8.ViewIds

import com.bumptech.glide.Glide

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.load.engine.DiskCacheStrategy

class StructureListAdapter(
    private val context: Activity,
    private val list: List<Structure>,
    private val selectedItems: ArrayList<Structure>,
) : ArrayAdapter<Structure>(context, LayoutIds.structureListItem, list) {

    /**
     * Captured once, so a structure opened later is not marked until a new adapter is created.
     */
    private var currentStructure: TStructure = MyApp.getMainActivity().getModel().getStructure()

    /**
     * The fixed US locale keeps digits the same on every device; HH gives a 24-hour clock.
     */
    private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    private var firstBind = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(LayoutIds.structureListItem, parent, false)
        }
        try {
            val structure = list[position]

            val name = view!!.findViewById<TextView>(ViewIds.tvName)
            name.text = structure.getName().replace(".xml", "")
            // A structure counts as current only when its data.json path string equals the model's
            // file path exactly.
            val isCurrent = (structure.getDataPath() == currentStructure.filePath)
            name.setTypeface(null, if (isCurrent) Typeface.BOLD else Typeface.NORMAL)

            // File.lastModified returns 0 for a missing file, which formats as the epoch start in
            // the device time zone.
            val date = dateFormat.format(File(structure.getDataPath()).lastModified())
            val tvTime = view.findViewById<TextView>(ViewIds.tvTime)
            tvTime.text = date

            val imgScreenshot = view.findViewById<ImageView>(ViewIds.imgScreenshot)
            // Clears the image left over from a recycled row before a new one is set.
            imgScreenshot.setImageBitmap(null)
            // Refresh the screenshot of the open structure once per adapter
            if (isCurrent && firstBind) {
                (MyApp.getMainActivity().findCachedViewById(ViewIds.main_surface) as VMainSurface).saveScreenshot(structure.getScreenshotPath())
                firstBind = false
            }

            // The check icon is drawn into the screenshot view itself, replacing the thumbnail
            // while the structure is selected.
            val imgCheck = view.findViewById<ImageView>(ViewIds.imgScreenshot)
            if (selectedItems.contains(structure)) {
                imgCheck.setImageDrawable(ContextCompat.getDrawable(context, ButtonRes.checked))
            } else {
                // thumbnail(0.5f) shows a half-size version first while the full image loads.
                Glide.with(context).load(structure.getScreenshotPath())
                    .thumbnail(0.5f)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(imgCheck)
            }
        } catch (_: Exception) { }

        return view!!
    }
}
