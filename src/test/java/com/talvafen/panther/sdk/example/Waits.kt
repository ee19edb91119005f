package com.talvafen.panther.sdk.example

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds; the backend answers on other threads. */
fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The example host for one test: launched before it, destroyed after it. */
class HostRule : org.junit.rules.ExternalResource() {
    private lateinit var controller: org.robolectric.android.controller.ActivityController<ExampleHostActivity>
    val activity: ExampleHostActivity get() = controller.get()

    override fun before() {
        controller = org.robolectric.Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
    }

    override fun after() {
        controller.pause().stop().destroy()
    }
}
