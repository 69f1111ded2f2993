/*
 * Launches the launcher activity in a Host, then taps each id name given in the taps system
 * property. After the launch and after each tap it waits, then prints the top activity, its
 * visible texts, any dialog, the latest toast and the intents sent outside the app.
 */
package com.lorvidor

import com.lorvidor.activities.StartAppActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The app's start under Robolectric (an example, not a test): launches the launcher activity,
 * then taps the views named in -Dtaps (id names, `name#n` for the n-th), printing each screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val host = Host()
        host.launch(StartAppActivity::class.java)
        show(host, "launch")
        // Comma-separated; blank entries are dropped, so an empty property prints only the launch.
        for (tap in System.getProperty("taps", "").split(',').filter { it.isNotBlank() }) {
            host.tap(tap)
            host.settle(3000)
            show(host, "tap $tap")
        }
    }

    private fun show(host: Host, step: String) {
        println("== after $step: ${host.top.javaClass.simpleName}")
        println("   screen: ${host.texts().joinToString(" | ")}")
        host.dialog().takeIf { it.isNotEmpty() }?.let { println("   dialog: ${it.joinToString(" | ")}") }
        ShadowToast.getLatestToast()?.let { println("   toast: ${ShadowToast.getTextOfLatestToast()}") }
        // Reset here, and outside is cleared below, so each step reports only what it caused.
        ShadowToast.reset()
        host.outside.forEach { println("   asked the system for: $it") }
        host.outside.clear()
    }
}
