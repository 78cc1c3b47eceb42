/*
 * Runs the app from its launcher intent through PhoneHost and saves a picture of each screen it
 * passes. A screen is drawn when PhoneHost reports it leaving, at most once through the seen set,
 * and the final top screen is drawn at the end, so file numbers follow the order in which screens
 * were left. show lays out a screen that never got a size, renders its decor view into a bitmap,
 * writes the PNG and prints the screen's visible texts.
 */
package mobi.elrozo.livemit.pro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import mobi.elrozo.AppTestRunner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): starts the app as a phone does, with
 * Robolectric as the host. The process starts with AppConfig as its Application, the launcher
 * intent opens SplashActivity, and the main looper runs (the splash's ad and progress) until the
 * next screen is up. Each screen passed is drawn to target/screens/N-Class.png and printed with
 * its visible texts. No clicks.
 *
 *     mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    /**
     * Emptied at the start of each run, so only the pictures of this run remain.
     */
    private val dir = File("target/screens")
    /**
     * Numbers the files from 1 through the pre-increment in show.
     */
    private var shots = 0

    @Test
    fun start() {
        dir.mkdirs()
        dir.listFiles()?.forEach { it.delete() }
        val host = PhoneHost(RuntimeEnvironment.getApplication())
        val seen = mutableSetOf<Activity>()
        // A screen can leave twice (first covered, then finished); seen.add returns false the
        // second time, so it is drawn only once.
        host.onLeave = { if (seen.add(it)) show(it) }
        val first = host.launch()
        check(first is SplashActivity) { "the launcher opened ${first.javaClass.name}" }
        // At the default 100 ms step, a 60 s limit allows 600 steps before the check fails.
        check(host.runUntil(limitMs = 60_000) { host.top.let { it != null && it !is SplashActivity } }) {
            "no screen came after the splash"
        }
        // A phone draws the screen's first frame before it is looked at.
        host.runUntil(limitMs = 100) { false }
        show(host.top!!)
    }

    private fun show(activity: Activity) {
        val view = activity.window.decorView
        // A width of 0 means no layout pass reached the view, and createBitmap would reject a zero
        // size.
        if (view.width == 0) {
            // A screen that left during its creation was never laid out: lay it out on the display.
            val display = activity.resources.displayMetrics
            view.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, display.widthPixels, display.heightPixels)
        }
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(dir, "${++shots}-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.name} -> $file")
        texts(view).forEach { println("    $it") }
    }

    /**
     * Walks depth first in child order, so texts print in layout order. A subtree that is not
     * shown, by its own visibility or an ancestor's, adds nothing, and blank texts are skipped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
