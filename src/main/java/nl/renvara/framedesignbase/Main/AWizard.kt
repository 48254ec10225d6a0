/*
 * Runs a swipeable multi-page intro in a ViewFlipper, with a progress bar, an analytics opt-in
 * checkbox and a finish button. A touch listener on the flipper turns horizontal swipes into
 * previous or next page changes, then recomputes progress from the current page index and reveals
 * the finish button once the last page is shown. The checkbox state is read from and written to
 * default shared preferences under op_sendAnalytics.
 */
package nl.renvara.framedesignbase.Main

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.preference.PreferenceManager

class AWizard : Activity() {

    var views = mutableMapOf<Int, View>()

    fun findView(key: Int): View? {
        var result = views[key]
        if (result == null) {
            result = findViewById<View?>(key)
            if (result != null) {
                views[key] = result
            }
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(base.LayoutIds.activityWizard)

        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        (findView(base.ViewIds.checkSendAnalytics) as CheckBox).isChecked = preferences.getBoolean("op_sendAnalytics", true)
        (findView(base.ViewIds.checkSendAnalytics) as CheckBox).setOnCheckedChangeListener { _, _ ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(this@AWizard)
            val editor = preferences.edit()
            // Stores the checkbox's current checked state on every change, read back through
            // findView rather than from the listener arguments.
            editor.putBoolean("op_sendAnalytics", (findView(base.ViewIds.checkSendAnalytics) as CheckBox).isChecked)
            editor.apply()
        }

        (findView(base.ViewIds.buttonFinish) as Button).setOnClickListener {
            finish()
        }
        (findView(base.ViewIds.buttonFinish) as Button).visibility = View.INVISIBLE

        (findView(base.ViewIds.progressWizard) as ProgressBar).progress =
            (((findView(base.ViewIds.flipperWizard) as ViewFlipper).indexOfChild((findView(base.ViewIds.flipperWizard) as ViewFlipper).currentView) + 1) * 1f / ((findView(base.ViewIds.flipperWizard) as ViewFlipper).childCount) * 100).toInt()


        val animStartInLeft = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left)
        animStartInLeft.duration = 700
        val animStartOutLeft = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right)
        animStartOutLeft.duration = 700

        // Captured by the touch lambda and shared across events: ACTION_DOWN records the start x
        // that ACTION_UP compares against.
        var touchStartX = 0f
        val animStartInRight = AnimationUtils.loadAnimation(this, base.AnimRes.nextIn)
        val animStartOutRight = AnimationUtils.loadAnimation(this, base.AnimRes.nextOut)
        val animStartInLeft2 = AnimationUtils.loadAnimation(this, base.AnimRes.previousIn)
        val animStartOutLeft2 = AnimationUtils.loadAnimation(this, base.AnimRes.previousOut)
        (findView(base.ViewIds.flipperWizard) as ViewFlipper).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = event.x
                }

                MotionEvent.ACTION_UP -> {
                    val touchEndX = event.x
                    // A rightward swipe (end x larger than start x) goes back a page using the
                    // previous-page animations; equal x values change nothing.
                    if (touchStartX < touchEndX) {
                        (findView(base.ViewIds.flipperWizard) as ViewFlipper).inAnimation = animStartInLeft2
                        (findView(base.ViewIds.flipperWizard) as ViewFlipper).outAnimation = animStartOutLeft2
                        (findView(base.ViewIds.flipperWizard) as ViewFlipper).showPrevious()
                    }
                    // A leftward swipe goes forward; ViewFlipper wraps around, so swiping past the
                    // last page returns to the first.
                    if (touchStartX > touchEndX) {
                        (findView(base.ViewIds.flipperWizard) as ViewFlipper).inAnimation = animStartInRight
                        (findView(base.ViewIds.flipperWizard) as ViewFlipper).outAnimation = animStartOutRight
                        (findView(base.ViewIds.flipperWizard) as ViewFlipper).showNext()
                    }
                }
            }
            // Checked after every touch event; once the last page has been reached the finish
            // button stays visible, since nothing hides it again. The progress below is (index +
            // 1) / childCount * 100 truncated, e.g. page 2 of 3 gives 66.
            if ((findView(base.ViewIds.flipperWizard) as ViewFlipper).indexOfChild((findView(base.ViewIds.flipperWizard) as ViewFlipper).currentView) == (findView(base.ViewIds.flipperWizard) as ViewFlipper).childCount - 1) {
                (findView(base.ViewIds.buttonFinish) as Button).visibility = View.VISIBLE
            }

            (findView(base.ViewIds.progressWizard) as ProgressBar).progress = (((findView(base.ViewIds.flipperWizard) as ViewFlipper).indexOfChild((findView(base.ViewIds.flipperWizard) as ViewFlipper).currentView) + 1) * 1f / ((findView(base.ViewIds.flipperWizard) as ViewFlipper).childCount) * 100).toInt()


            // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture,
            // including its ACTION_UP, coming to this listener.
            return@setOnTouchListener true
        }
    }
}
