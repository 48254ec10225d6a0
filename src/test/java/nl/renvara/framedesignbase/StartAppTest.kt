package nl.renvara.framedesignbase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start and the surface's touch jobs, as a user meets them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @Test
    fun startsWithAStructureOnTheSurface() {
        val main = AppStart.start()
        assertTrue(MyApp.mainActivity === main)
        assertTrue(AppStart.surface(main).myActivity === main)
        val png = AppStart.snapshot(main, File(System.getProperty("app.screenshot", "target/app-start.png")))
        assertTrue(png.length() > 0)
    }

    @Test
    fun dragAddsABeamAndLiftingSavesIt() {
        val main = AppStart.start()
        AppStart.drag(main, 100f to 300f, 200f to 300f, 300f to 300f)
        assertEquals(1, main.structure.beams.size)
        AppStart.snapshot(main, File("target/app-beam.png"))
        assertTrue(File(app.project.ProjectPaths.workFilePath).readText().contains("\"beams\""))
    }
}
