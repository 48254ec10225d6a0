package nl.renvara.framedesignbase.EditInfo.lists

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.project.ProjectPaths
import androidx.appcompat.view.ActionMode
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import nl.renvara.framedesignbase.AppStart
import nl.renvara.framedesignbase.Main.AMain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

// Drives the materials and profiles screens as a user does: from the main menu, by taps on rows and action items.
/** The app with one beam drawn; the beam is selected, as after the drag. */
fun startWithBeam(): AMain {
    // ProjectPaths keeps the first test's files folder for the whole run: start from no saved structure.
    File(ProjectPaths.workFilePath).delete()
    val main = AppStart.start()
    AppStart.drag(main, 100f to 300f, 200f to 300f, 300f to 300f)
    // nextStartedActivityForResult takes the earliest started intent, so clearing this one makes
    // the next screen the menu's.
    shadowOf(main).nextStartedActivityForResult // the beam editor that the drag opened
    return main
}

/** Picks [navId] in the main menu and starts the screen it asks for. */
fun <T : Activity> open(main: AMain, navId: Int, type: Class<T>): ActivityController<T> {
    main.binding.navigationView.menu.performIdentifierAction(navId, 0)
    // setup() runs create, start and resume, as a real start would.
    return Robolectric.buildActivity(type, shadowOf(main).nextStartedActivityForResult.intent).setup()
}

/** The screen that [from] started last. */
fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> =
    Robolectric.buildActivity(type, shadowOf(from).nextStartedActivityForResult.intent).setup()

fun row(list: ListView, position: Int): View {
    // Runs pending layout so the rows exist before a child is read.
    shadowOf(Looper.getMainLooper()).idle()
    // getChildAt counts only visible rows, so the adapter position is offset by the first visible
    // one.
    return list.getChildAt(position - list.firstVisiblePosition)
}

fun tap(list: ListView, position: Int) = list.performItemClick(row(list, position), position, 0)

/**
 * Calls the listener directly, so no press timing is involved.
 */
fun longTap(list: ListView, position: Int) = list.onItemLongClickListener.onItemLongClick(list, row(list, position), position, 0)

/** Types each value into the number field of its labelled input. */
fun type(activity: Activity, values: List<Pair<Int, Double>>) {
    // Child 1 is the number field. Double.toString writes small values in exponent form: 0.00001
    // becomes "1.0E-5".
    for ((id, value) in values) (activity.findViewById<ViewGroup>(id).getChildAt(1) as EditText).setText(value.toString())
}

/** The "Add" button that the screen put over its content. */
fun addButton(activity: Activity): View =
    activity.findViewById<ViewGroup>(android.R.id.content).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        .first { it is ExtendedFloatingActionButton }

/** The contextual action bar that a tap opened. */
fun actionMode(activity: AppCompatActivity): ActionMode =
    activity.delegate.javaClass.getDeclaredField("mActionMode").also { it.isAccessible = true }.get(activity.delegate) as ActionMode

fun action(activity: AppCompatActivity, itemId: Int) {
    // actionMode() reads the delegate's private mActionMode field by reflection.
    actionMode(activity).menu.performIdentifierAction(itemId, 0)
    // Lets the work that the action posted run before anything is checked.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Hands [activity]'s result back to the main screen, whose editor launcher recalculates. */
fun returnToMain(main: AMain, activity: Activity) {
    val shadow = shadowOf(activity)
    shadowOf(main).receiveResult(Intent(main, activity.javaClass), shadow.resultCode, shadow.resultIntent)
    // The main screen recalculates on the result; drawing and asserts must wait for it.
    main.structure.awaitCalculation()
    shadowOf(Looper.getMainLooper()).idle()
}
