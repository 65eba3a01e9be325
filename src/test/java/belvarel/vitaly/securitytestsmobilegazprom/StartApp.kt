/*
 * Launches the app's launcher activity under Robolectric with native graphics on a 360x640dp xhdpi
 * screen. It then prints the visible texts of the window and saves a PNG of it. The launch intent
 * comes from the package manager, and its component names the activity class to build. After setup
 * the main looper is drained, so posted work has run before the view tree is walked and drawn.
 */
package belvarel.vitaly.securitytestsmobilegazprom

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric: `mvn -q test -Dtest=StartApp`.
 * Launches the manifest's launcher activity, prints the texts shown and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage resolves the launcher activity declared in the manifest. The
        // !! fails the test if there is none.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Runs the tasks posted to the main looper during setup, so the printed texts and the
        // layout include their effects.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("Started: ${activityClass.simpleName}")
        printTexts(root)

        // Width and height come from the decor view's layout, so the PNG has the window's pixel
        // size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
