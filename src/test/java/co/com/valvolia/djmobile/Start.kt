package co.com.valvolia.djmobile

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, outside the test run: `mvn -B test -Dtest=Start` runs the launcher activity,
 * follows the activities it opens, prints the screen it ends on and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTestBase() {

    @Test
    fun start() {
        var activity = launch(
            Class.forName(packageLauncher()).asSubclass(android.app.Activity::class.java)
        )
        while (org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
            activity = next(activity)
        }
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.name}")
        println("Title: ${activity.title}")
        texts(activity).forEach { println("  $it") }
        println("Picture: ${file.absolutePath}")
    }

    private fun packageLauncher(): String {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return intent!!.component!!.className
    }
}
