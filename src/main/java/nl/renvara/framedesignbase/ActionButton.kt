package nl.renvara.framedesignbase

import android.app.Activity
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/** The action button, its icon beside the word "Add", that a list screen puts in its lower right corner. */
object ActionButton {

    open class Builder(private val activity: Activity) {
        private var iconRes = 0

        fun icon(res: Int): Builder {
            iconRes = res
            return this
        }

        /**
         * withDrawable, setIcon and icon all set the same field.
         */
        fun withDrawable(res: Int): Builder = icon(res)

        fun setIcon(res: Int): Builder = icon(res)

        /** Adds the button over the activity's content and returns it. */
        fun build(): ExtendedFloatingActionButton {
            // The Material button needs a Material theme, which the app's AppCompat theme is not.
            val themed = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_DayNight)
            // Built from the Material-themed context, not from the activity.
            val button = ExtendedFloatingActionButton(themed)
            button.setText(R.string.action_add)
            // 0 means no icon was given; the button then shows only its text.
            if (iconRes != 0) button.setIconResource(iconRes)
            // 16 dp in pixels, kept on every side of the button.
            val margin = (16 * activity.resources.displayMetrics.density).toInt()
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END
            )
            params.setMargins(margin, margin, margin, margin)
            // Each call adds another button; a second build puts a second one on screen.
            activity.findViewById<ViewGroup>(android.R.id.content).addView(button, params)
            return button
        }

        fun create(): ExtendedFloatingActionButton = build()
    }

    /**
     * Adds nothing to Builder; both build the same button.
     */
    class ActionButtonBuilder(activity: Activity) : Builder(activity)
}
