/*
 * Boots the app the way a launcher would. It resolves the package's launch intent to an activity
 * class, runs that activity through Robolectric's setup, and drains the main looper for about one
 * second. It then forces a measure and layout pass at the window's current size and draws the
 * decor view into an ARGB bitmap, which it saves as a PNG.
 */
package com.eltavex.gamecompaniondaysgone

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: launches the app's launcher activity under Robolectric and writes its
 * window to target/start/main.png. Run with: mvn test -Dtest=StartMain
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartMain {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent names the activity class, so a manifest with no launcher entry fails
        // here on the !!.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Room and the map settle on other threads and the main looper.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        val root = activity.window.decorView
        // The view is measured EXACTLY at the size it already has, so the layout below keeps the
        // 360x640 dp window from the qualifiers, which is 720x1280 px at xhdpi, rather than
        // reflowing it.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        shadowOf(Looper.getMainLooper()).idle()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start/main.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
    }
}
