/*
 * Robolectric test that launches ExampleHostActivity and waits until the first question section
 * has loaded. It then prints each visible label and renders the whole window to a PNG. Native
 * graphics mode makes the drawing produce real pixels.
 */
package com.talvafen.panther.sdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.talvafen.panther.sdk.R
import com.talvafen.panther.sdk.extensions.isVisible
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the example host, prints what its screen shows and saves it as
 * target/screenshots/example.png. Run alone: mvn -B test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        val section = activity.sections.getChildAt(0)
        // The views are read only after the title is filled, which signals that the question has
        // loaded.
        waitFor { section.findViewById<TextView>(R.id.txtQuestionTitle).text.isNotEmpty() }
        listOf(R.id.txtQuestionTitle, R.id.tvQuestionBody, R.id.btnSendMessage, R.id.btnRecording).forEach {
            val view = section.findViewById<TextView>(it)
            // A button that shows only an icon has empty text, so it prints as "(icon)".
            if (view.isVisible) println("${activity.resources.getResourceEntryName(it)}: ${view.text.ifEmpty { "(icon)" }}")
        }

        val decor = activity.window.decorView
        // The window is measured and laid out by hand at 480 by 800 px, matching the bitmap, so
        // the drawing fills it exactly.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // mkdirs creates the screenshots folder if it is missing. The path is relative to the
        // working directory.
        val out = File("target/screenshots/example.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: ${out.absolutePath}")
    }
}
