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
