/*
 * Draws the frame model held by AMain's controller onto a SurfaceView and turns touches into
 * drags, selection changes and the choice of editor. RenderThread holds the drawing state. Its run
 * loop draws one frame and then clears running, so the thread ends. After that, invalidate sets
 * running again and calls run() on the calling thread to draw the next frame. The SurfaceHolder is
 * the lock for drawing, touch handling and size changes, while a separate lock guards only the
 * running flag. myActivity must be assigned before the surface callbacks or touch events arrive.
 * The same render path also produces PNG snapshots, either written to a file or returned as Base64
 * text.
 */
package nl.renvara.framedesignbase.Main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Base64
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.TextView

import app.design.Settings
import app.project.NodeStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.util.Locale

import kotlin.coroutines.CoroutineContext

class VMainSurface(context: Context, attrs: AttributeSet) : SurfaceView(context, attrs), SurfaceHolder.Callback,
    CoroutineScope {
    /**
     * While this is true, onTouch skips drag handling, and an ACTION_UP resets it along with
     * startedPanning.
     */
    protected var startedZooming = false
    protected var startedPanning = false
    private var context: Context? = null
    private var statusView: TextView? = null
    val thread: RenderThread
    private val scope = MainScope()
    /**
     * If this is read before it is assigned, Kotlin throws UninitializedPropertyAccessException,
     * which would happen in surfaceChanged or onTouch.
     */
    lateinit var myActivity: AMain
    /**
     * The first surfaceChanged clears the selection instead of invalidating. Later calls redraw.
     */
    private var needsInit = true

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Reads the visibility code from "viz" and the text from "text" in the message data. Both
     * calls do nothing when the view is null.
     */
    class StatusHandler(private val statusView: TextView?) : Handler() {
        override fun handleMessage(m: Message) {
            statusView?.setVisibility(m.data.getInt("viz"))
            statusView?.setText(m.data.getString("text"))
        }
    }

    inner class RenderThread(
        private val holder: SurfaceHolder,
        context: Context,
        handler: Handler
    ) : Thread() {
        /**
         * Guards only running. When run takes both locks, it takes holder first and then lock.
         */
        private val lock = Any()
        private var running = false
        private var lastTouchTime: Long = 0
        /**
         * Starts at 1, not 0, because Bitmap.createBitmap rejects zero sizes. A snapshot taken
         * before surfaceChanged is therefore 1x1.
         */
        private var width = 1
        private var height = 1
        /**
         * Hands the canvas to the frame's painter, cast to FrameRenderer, and then refreshView
         * paints it. Any exception is swallowed, which leaves the canvas as it was.
         */
        private fun drawTo(canvas: Canvas?) {
            try {
                (myActivity.getController().getModel().getFrame().getPainter() as FrameRenderer).setCanvas(canvas)
                myActivity.getController().getModel().refreshView()
            } catch (e: java.lang.Exception) {
            }
        }

        /**
         * Up to two pointers go to the drag logic. With three or more, the selection is cleared
         * and the time is recorded. For 100 ms after that, any touch only clears the selection.
         * For example, a three-finger touch at t=1000 followed by one finger at t=1050 gives 1000
         * > 950, so the selection is cleared and the method returns.
         */
        fun onTouch(event: MotionEvent): Boolean {
            synchronized(holder) {
                if (event.getPointerCount() < 3) {
                    if (lastTouchTime > System.currentTimeMillis() - 100) {
                        myActivity.getController().getModel().clearSelection()
                        return true
                    }
                    val action = event.getAction()
                    try {
                        if (!(startedZooming)) {
                            when (action) {
                                MotionEvent.ACTION_DOWN -> {
                                    myActivity.getController().getModel().getFrame()
                                        .startDrag(event.getX().toInt(), event.getY().toInt())
                                    return true
                                }

                                MotionEvent.ACTION_MOVE -> {
                                    // With two pointers, both points go to the frame. With one
                                    // pointer, the second point is sent as 0,0.
                                    if (event.getPointerCount() > 1) {
                                        myActivity.getController().getModel().getFrame()
                                            .setDragPoints(
                                                event.getX().toInt(),
                                                event.getY().toInt(),
                                                event.getX(1).toInt(),
                                                event.getY(1).toInt()
                                            )
                                    } else {
                                        myActivity.getController().getModel().getFrame()
                                            .setDragPoints(
                                                event.getX().toInt(),
                                                event.getY().toInt(),
                                                0,
                                                0
                                            )
                                    }
                                    return true
                                }

                                MotionEvent.ACTION_UP -> {
                                    // Sets the point first, then acts only when a single pointer
                                    // lifts. It saves the structure if the frame is unlocked, not
                                    // dragging and nothing is selected. Then it picks an editor: a
                                    // non-empty selection opens the beam editor; other selected
                                    // items with a selectedBeam open the support editor, and
                                    // without one the force editor; no selection opens the default
                                    // menu.
                                    myActivity.getController().getModel().getFrame()
                                        .setPoint(event.getX().toInt(), event.getY().toInt())
                                    if (event.getPointerCount() == 1) {
                                        if (!myActivity.getController().getModel().getFrame()
                                                .isLocked()
                                            && !myActivity.getController().getModel()
                                                .getFrame().isDragging()
                                            && !myActivity.getController().getModel()
                                                .hasSelectedItems()
                                        ) {
                                            NodeStorage.saveStructure(myActivity.getController().getModel())
                                        }
                                        if (myActivity.getController().getModel()
                                                .getSelection().size > 0
                                        ) {
                                            myActivity.showBeamEditor()
                                            return true
                                        } else if (myActivity.getController().getModel()
                                                .hasSelectedItems()
                                        ) {
                                            if (myActivity.getController().getModel().selectedBeam != null) {
                                                myActivity.showSupportEditor()
                                                return true
                                            }
                                            myActivity.showForceEditor()
                                        } else {
                                            myActivity.showDefaultMenu()
                                        }
                                    }
                                    return true
                                }
                            }
                            return true
                        }
                        // This is the zooming path, where only a finger lift ends the gesture.
                        if ((action == MotionEvent.ACTION_UP)) {
                            startedZooming = false
                            startedPanning = startedZooming
                            invalidate()
                        }
                        return true
                    } catch (exception: java.lang.Exception) {
                    } finally {
                        // Runs after every event handled in the try block, including those that
                        // returned early, so each one triggers a redraw.
                        invalidate()
                    }

                    return true
                } else {
                    myActivity.getController().getModel().clearSelection()
                    invalidate()
                    lastTouchTime = System.currentTimeMillis()
                }
            }
            return true
        }

        /**
         * Renders into an offscreen bitmap at the current surface size and returns what compress
         * reports. Any exception gives false.
         */
        fun saveToFile(filename: String): Boolean {
            synchronized(holder) {
                val b: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val c = Canvas(b)
                drawTo(c)
                try {
                    // This overwrites any existing file. The result is false when the file could
                    // not be written whole, so it may then be missing or partial.
                    val out = FileOutputStream(filename, false)
                    out.use {
                        val written = b.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out.flush()
                        return written
                    }
                } catch (ignored: java.lang.Exception) {
                    return false
                }
            }
        }

        /**
         * Renders like saveToFile but returns the PNG as Base64 text. Base64.DEFAULT breaks the
         * output into lines, and any exception yields an empty string.
         */
        fun toBase64(): String {
            synchronized(holder) {
                val b: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val c = Canvas(b)
                drawTo(c)
                try {
                    val out = ByteArrayOutputStream()
                    b.compress(Bitmap.CompressFormat.PNG, 100, out)
                    val bitmapdata = out.toByteArray()
                    out.flush()
                    out.close()
                    return Base64.encodeToString(
                        bitmapdata,
                        Base64.DEFAULT
                    )
                } catch (ignored: java.lang.Exception) {
                }
            }
            return ""
        }

        fun setRunning(run: Boolean) {
            synchronized(lock) {
                running = run
            }
        }

        fun setSize(width: Int, height: Int) {
            synchronized(holder) {
                this.width = width
                this.height = height
                myActivity.getController().getModel().getFrame().setWidth(this.width)
                myActivity.getController().getModel().getFrame().setHeight(this.height)
            }
        }

        /**
         * Each pass draws at most once and then sets running to false, so the loop ends after one
         * frame. running is checked again under lock because surfaceDestroyed can clear it between
         * the loop test and the draw.
         */
        override fun run() {
            while (running) {
                var c: Canvas? = null
                try {
                    c = holder.lockCanvas(null)
                    synchronized(holder) {
                        synchronized(lock) {
                            if (running) {
                                drawTo(c)
                                running = false
                            }
                        }
                    }
                } finally {
                    // Posts the canvas only when lockCanvas returned one.
                    if (c != null) {
                        holder.unlockCanvasAndPost(c)
                    }
                }
            }
        }

        init {
            // Stores the constructor's context in the outer view's context field.
            attachContext(context)
        }
    }

    private fun attachContext(context: Context) {
        this.context = context
    }

    fun saveScreenshot(filename: String): Boolean {
        return thread.saveToFile(filename)
    }

    fun encodeScreenshot(): String {
        return thread.toBase64()
    }

    /**
     * Skips all drawing in the layout editor. Once the thread has ended, or if it never started,
     * this runs one frame synchronously on the caller's thread.
     */
    override fun invalidate() {
        if (isInEditMode) {
            return
        }
        if (!thread.isAlive) {
            thread.setRunning(true)
            thread.run()
        }
        super.invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return thread.onTouch(event)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Pushes the new size to the model's frame before anything is drawn.
        thread.setSize(width, height)
        if (needsInit) {
            myActivity.getController().getModel().clearSelection()
            needsInit = false
        } else {
            invalidate()
        }
    }

    /**
     * A Thread can be started only once. A later surfaceCreated therefore throws, and that
     * exception is ignored here.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            thread.setRunning(true)
            thread.start()
        } catch (e: Exception) {
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        var retry = true
        // Clearing running first lets the loop end. join is then retried until the thread
        // finishes, even if the wait is interrupted.
        thread.setRunning(false)
        while (retry) {
            try {
                thread.join()
                retry = false
            } catch (e: InterruptedException) {
                // we will try it again and again...
            }
        }
    }

    /**
     * Building the view in edit mode throws. Otherwise it registers as the holder's callback and
     * creates the render thread with that holder.
     */
    init {
        if (isInEditMode) {
            throw java.lang.Exception("")
        }
        // register our interest in hearing about changes to our surface
        val holder = getHolder()
        holder.addCallback(this)
        val statusHandler = StatusHandler(statusView)
        thread = RenderThread(holder, context, statusHandler)

        // Settings.frameDesign follows whether the lowercased package name contains "framedesign".
        if (context.packageName.lowercase(Locale.US).contains("framedesign")) {
            Settings.frameDesign = true
        } else {
            Settings.frameDesign = false
        }

        // make sure we get key events
        setFocusable(true)
    }
}
