package dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.GridLayout

/**
 * A dialog with a grid of colour swatches; a tap hands the colour (0xRRGGBB, as the app keeps its
 * colours) to the listener and closes the dialog. The swatch of the current colour is framed.
 */
class ColorPickerDialog(
    activity: Activity,
    private val listener: ColorSelectedListener,
    private val initialColor: Int
) : Dialog(activity) {

    interface ColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    private val palette = intArrayOf(
        0x6A5ACD, 0x1F77B4, 0x17BECF, 0x2CA02C, 0xBCBD22, 0xFF7F0E,
        0xD62728, 0xE377C2, 0x9467BD, 0x8C564B, 0x7F7F7F, 0x000000
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 48 dp in pixels; at density 2.0 a swatch is 96 px square.
        val size = (48 * context.resources.displayMetrics.density).toInt()
        val grid = GridLayout(context)
        grid.columnCount = 4
        for (color in palette) {
            val swatch = View(context)
            // Color.rgb gives an opaque colour; the palette's values have no alpha byte and as
            // they stand would draw transparent.
            swatch.setBackgroundColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)))
            val params = GridLayout.LayoutParams()
            params.width = size
            params.height = size
            // and binds tighter than ==, so the alpha of initialColor is masked off: 0xFF1F77B4
            // matches 0x1F77B4. The wider margin frames that swatch; at 96 px the gap is 16 px
            // against 6.
            val gap = if (color == initialColor and 0xFFFFFF) size / 6 else size / 16
            params.setMargins(gap, gap, gap, gap)
            swatch.setOnClickListener {
                // The listener gets the palette value as listed, without alpha.
                listener.onColorSelected(color)
                dismiss()
            }
            grid.addView(swatch, params)
        }
        setContentView(grid)
    }
}
