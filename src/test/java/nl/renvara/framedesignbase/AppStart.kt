package nl.renvara.framedesignbase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import nl.renvara.framedesignbase.Main.AMain
import nl.renvara.framedesignbase.Main.FrameRenderer
import nl.renvara.framedesignbase.Main.VMainSurface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File
import java.io.FileOutputStream

/** Starts the app as Android does (MyApp from the manifest, then the launcher activity) and drives it. */
object AppStart {

    /**
     * A first start: the working project of an earlier test is removed (the app's paths are kept
     * for the whole run), then the launcher activity starts.
     */
    fun start(): AMain {
        // The app would otherwise open the structure saved by an earlier test.
        File(app.project.ProjectPaths.workDataPath).deleteRecursively()
        // setup() runs create, start and resume, as a launch does.
        return Robolectric.buildActivity(AMain::class.java).setup().get()
    }

    fun surface(main: AMain): VMainSurface = main.findViewById(R.id.main_surface)

    /** A one-finger gesture on the surface: down at the first point, moves through the rest, up at the last. */
    fun drag(main: AMain, vararg points: Pair<Float, Float>) {
        val surface = surface(main)
        // All events of one gesture share this down time.
        val time = SystemClock.uptimeMillis()
        fun send(action: Int, p: Pair<Float, Float>) {
            val event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, p.first, p.second, 0)
            surface.onTouchEvent(event)
            // obtain takes the event from a pool; recycle gives it back.
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, points.first())
        for (p in points.drop(1)) send(MotionEvent.ACTION_MOVE, p)
        // With a single point this is a down then an up at the same place: a tap.
        send(MotionEvent.ACTION_UP, points.last())
        // Waits for the calculation, then runs what it posted to the main looper, so the results
        // are in place before the caller checks them.
        main.structure.awaitCalculation()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of one frame of the surface, each with its baseline's y: the app's painter draws the structure on a canvas. */
    fun drawnTexts(main: AMain): List<Pair<String, Float>> {
        val texts = ArrayList<Pair<String, Float>>()
        // drawText only records text and its baseline y; nothing is painted.
        val canvas = object : Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts.add(text.trim() to y)
            }
        }
        (main.structure.drawMain.getPainter() as FrameRenderer).setCanvas(canvas)
        main.structure.draw()
        return texts
    }

    /** Draws the window at a fixed size into a PNG file. */
    fun snapshot(main: AMain, file: File, width: Int = 1080, height: Int = 1920): File {
        val root: View = main.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The surface shows on a surface of its own, so its frame is drawn in its place as it
        // draws itself: the structure's painter on a canvas of the surface's size.
        val surface = surface(main)
        val place = IntArray(2)
        surface.getLocationInWindow(place)
        val drawer = main.structure.drawMain
        // The drawer gets the surface's size, so the picture is laid out as on screen.
        drawer.setWidth(surface.width)
        drawer.setHeight(surface.height)
        val canvas = Canvas(bitmap)
        canvas.translate(place[0].toFloat(), place[1].toFloat())
        // Keeps the frame inside the surface's place in the window.
        canvas.clipRect(0, 0, surface.width, surface.height)
        (drawer.getPainter() as FrameRenderer).setCanvas(canvas)
        main.structure.draw()
        // parentFile is null for a bare file name.
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
