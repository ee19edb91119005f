/*
 * Test helpers for asynchronous work: waitFor polls the paused main looper, and HostRule gives
 * each test a freshly launched host.
 */
package com.talvafen.panther.sdk.example

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds; the backend answers on other threads. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Running queued main-thread tasks lets results posted from other threads reach the views
        // before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition gets one more try before check throws IllegalStateException with "timed
        // out".
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The example host for one test: launched before it (and its section loaded, which also gets the
 * session's access token), destroyed after it. */
class HostRule : org.junit.rules.ExternalResource() {
    lateinit var controller: org.robolectric.android.controller.ActivityController<ExampleHostActivity>
    val activity: ExampleHostActivity get() = controller.get()

    override fun before() {
        controller = org.robolectric.Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
        val title = activity.sections.getChildAt(0).findViewById<android.widget.TextView>(com.talvafen.panther.sdk.R.id.txtQuestionTitle)
        waitFor { title.text.isNotEmpty() }
    }

    override fun after() {
        // Taking the activity through pause and stop to destroy runs onDestroy, which unregisters
        // it and shuts the backend down.
        controller.pause().stop().destroy()
    }
}
