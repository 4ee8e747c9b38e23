/*
 * Shared helpers for the Robolectric tests. TimeclockStub runs stubs/TimeclockServer.java as a
 * child JVM and acts on it, while waitUntil and idle advance the paused main looper. The Activity
 * extensions walk the view tree down to the Compose semantics tree to read texts and press
 * elements. They reach the semantics through the first ViewRootForTest in the window, so only one
 * Compose root per activity is seen.
 */
package com.draritix.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.robolectric.Shadows.shadowOf

/** Starts stubs/TimeclockServer.java in its own JVM (see README) and stops it. */
object TimeclockStub {
    private var process: Process? = null

    fun start() {
        // A live process is reused, which lets signIn call start() every time.
        if (process?.isAlive == true) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/TimeclockServer.java", "target/stub/timeclock.p12")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        // Blocks until the child prints a line starting with "listening"; if its output ends
        // first, start fails with an error instead of hanging.
        while (true) {
            val line = out.readLine() ?: error("time-clock stand-in did not start")
            if (line.startsWith("listening")) break
        }
        // A daemon thread keeps reading the merged output so the child never stalls on a full
        // pipe, and the daemon flag lets the JVM exit without waiting on it.
        Thread { out.readLines() }.apply { isDaemon = true }.start()
        // Kills the child if the JVM exits without stop().
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        process = p
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }

    /** Holds the stand-in's answers while [block] runs, as a slow network would. */
    fun <T> slow(block: () -> T): T {
        // Needs a started server (process!! throws otherwise) and a kill command. SIGSTOP freezes
        // the server so requests wait, and the finally block resumes it even if block throws.
        val pid = process!!.pid().toString()
        ProcessBuilder("kill", "-STOP", pid).start().waitFor()
        try {
            return block()
        } finally {
            ProcessBuilder("kill", "-CONT", pid).start().waitFor()
        }
    }

    /** Signs in as the WebView would: the session cookie for the time-clock origin. */
    fun signIn(session: String) {
        start()
        // start() runs first, so a signed-in test always has a server to talk to.
        CookieManager.getInstance().setCookie("https://timeclock.example", "session=$session")
    }

    /** Punches as the user would on the time-clock page; answers the HTTP status. */
    fun punch(session: String, kind: String): Int {
        val c = URL("https://timeclock.example/api/punches").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Cookie", "session=$session")
        c.outputStream.use { it.write("{\"kind\": \"$kind\"}".toByteArray()) }
        // Returns the status code; the receiver test expects 204 from a successful punch.
        return c.responseCode.also { c.disconnect() }
    }
}

/** Runs the main looper (and the frames it posts) until [done] holds or 5 s pass. */
fun waitUntil(done: () -> Boolean): Boolean {
    // The deadline is wall-clock time. Each pass advances the looper's simulated clock by 20 ms
    // and sleeps 10 ms of real time so that background threads can progress.
    val end = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(10)
    }
    // One last check after the deadline, so a condition that came true during the final sleep
    // still counts.
    return done()
}

fun idle() {
    // Advances the main looper clock by 100 ms and runs everything due in that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Every view of the activity's window, depth first. */
fun Activity.views(): List<View> {
    fun walk(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    return walk(window.decorView)
}

/**
 * first() throws when the window holds no view of type T.
 */
inline fun <reified T : View> Activity.findView(): T = views().filterIsInstance<T>().first()

fun Activity.nodes(): List<SemanticsNode> =
    views().filterIsInstance<ViewRootForTest>().firstOrNull()?.semanticsOwner?.getAllSemanticsNodes(true).orEmpty()

fun SemanticsNode.text(): String =
    config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

/** Every text the screen shows, one string a node. */
fun Activity.texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

fun Activity.node(text: String): SemanticsNode =
    nodes().firstOrNull { it.text() == text } ?: error("no \"$text\" in ${texts()}")

/** Clicks the first element that shows [text], as a tap would. */
fun Activity.click(text: String) = node(text).click()

fun SemanticsNode.click() {
    // Invokes the node's OnClick action directly (!! fails if the node has none), then idles so
    // the resulting recomposition runs.
    config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** The screen's switches, top to bottom. */
fun Activity.switches(): List<SemanticsNode> =
    nodes().filter { SemanticsProperties.ToggleableState in it.config && SemanticsProperties.Role in it.config }
