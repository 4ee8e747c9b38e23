/*
 * Runs the app's launcher activity under Robolectric while the TimeclockServer process is running.
 * It prints the activity class, every text its Compose screen shows and the URL its WebView last
 * loaded. main() runs the class through JUnitCore, prints the trace of any failure and turns the
 * outcome into the process exit code.
 */
package com.draritix.app

import android.app.Activity
import android.webkit.WebView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README), not a test: under Robolectric it launches the manifest's
 * launcher activity as Android would, with the time-clock stand-in up, and prints what the main
 * screen shows. It asserts nothing, and the test run doesn't pick it up.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TimeclockStub.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The activity is resolved from the manifest rather than hard-coded, so whichever
            // activity is the launcher gets started.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, launch).setup().get()
            idle()
            println("Launched ${type.name}")
            activity.texts().forEach { println("  shows: $it") }
            println("  WebView loads: ${shadowOf(activity.findView<WebView>()).lastLoadedUrl}")
        } finally {
            TimeclockStub.stop()
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
