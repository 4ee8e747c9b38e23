/*
 * Drives MainActivity under Robolectric. It covers the header and status chip, the WebView's first
 * page, the schedule the page hands over through the JavaScript bridge, the sync on page load
 * against the TimeclockServer process, back navigation and stopping the alarm service. The
 * assertions read shared state from AlarmPrefs and the shadow AlarmManager. idle() and waitUntil()
 * advance the main looper so that posted work lands before each check.
 */
package com.draritix.app

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.draritix.app.alarm.AlarmService
import com.draritix.app.alarm.ServerSyncClient
import com.draritix.app.model.AlarmConfig
import com.draritix.app.model.AlarmPrefs
import com.draritix.app.ui.AlarmSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the alarms scheduled at that moment rather than a snapshot.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * setup() takes the activity through create, start and resume, and idle() then runs what those
     * steps posted.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    private fun MainActivity.webView() = shadowOf(findView<WebView>())

    @Test
    fun mainScreenShowsHeaderChipAndTimeclock() {
        val fresh = launch().get()
        assertTrue(fresh.texts().containsAll(listOf("Timeclock App", "Sen alarma")))
        assertEquals("https://timeclock.example", fresh.webView().lastLoadedUrl)

        // With alarms enabled at AlarmConfig's default times, the chip reads "09:00 · 18:00". The
        // alarm_url extra points at another origin, and the WebView still shows the base page.
        AlarmPrefs.save(context, AlarmConfig(enabled = true))
        val foreign = Intent(context, MainActivity::class.java).putExtra("alarm_url", "https://evil.example/?alarm=entry")
        val main = launch(foreign).get()
        assertTrue(main.texts().contains("09:00 · 18:00"))
        assertEquals("https://timeclock.example", main.webView().lastLoadedUrl)
    }

    @Test
    fun chipOpensSettingsAndShowsWhatWasSavedThere() {
        val controller = launch()
        val main = controller.get()
        main.click("Sen alarma")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(AlarmSettingsActivity::class.java.name, started.component?.className)

        // The main activity goes to the background as it would when settings opens, so its later
        // resume re-reads the saved prefs.
        controller.pause().stop()
        val settings = Robolectric.buildActivity(AlarmSettingsActivity::class.java, started).setup().get()
        idle()
        // Switch indices follow screen order. With the exit alarm off, the chip shows only the
        // entry time, 09:00.
        settings.switches()[2].click() // exit alarm off
        settings.switches()[0].click() // alarms on
        settings.click("Gardar horarios e sons")
        // waitUntil polls for up to 5 s until the save has finished the settings activity.
        assertTrue(waitUntil { settings.isFinishing })

        controller.restart().resume()
        idle()
        assertTrue(main.texts().contains("09:00"))
    }

    @Test
    fun pageHandsTheScheduleOverThroughTheBridge() {
        AlarmPrefs.save(context, AlarmConfig(entryAudioUri = "content://media/entry.ogg"))
        val main = launch().get()
        val bridge = main.webView().getJavascriptInterface("AndroidAlarmBridge") as MainActivity.AlarmJsBridge

        // Text that isn't JSON changes neither the stored config nor the schedule.
        bridge.syncSchedule("not json")
        idle()
        assertEquals(AlarmConfig(entryAudioUri = "content://media/entry.ogg"), AlarmPrefs.load(context))
        assertTrue(alarms.isEmpty())

        // Absent keys keep their defaults: the third field stays true and the exit time stays
        // 18:00. The locally chosen entry sound survives, and with exit disabled only the entry
        // alarm is set.
        bridge.syncSchedule("""{"enabled": true, "weekdays": [6], "entry_time": "07:45", "exit_enabled": false}""")
        idle()
        val expected = AlarmConfig(true, setOf(6), true, "07:45", false, "18:00", "content://media/entry.ogg")
        assertEquals(expected, AlarmPrefs.load(context))
        assertEquals(1, alarms.size)
        assertTrue(main.texts().contains("07:45"))

        // Links to other sites open in the browser, so no foreign page gets the bridge.
        val client = main.webView().webViewClient
        // false lets the WebView follow a same-origin link. true means the activity handled the
        // link by starting ACTION_VIEW, which the next line checks by comparing intent URIs.
        assertFalse(client.shouldOverrideUrlLoading(main.findView(), link("https://timeclock.example/punches")))
        assertTrue(client.shouldOverrideUrlLoading(main.findView(), link("https://evil.example/")))
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/")).toUri(0), shadowOf(main).nextStartedActivity.toUri(0))
    }

    /**
     * A minimal main-frame GET with a user gesture, which is all shouldOverrideUrlLoading reads
     * here.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageLoadSyncsTheScheduleFromTheServer() {
        val local = AlarmConfig(exitAudioUri = "content://media/exit.ogg")
        AlarmPrefs.save(context, local)
        val main = launch().get()
        val client = main.webView().webViewClient

        // Not signed in: nothing is asked and nothing changes.
        client.onPageFinished(main.findView(), "https://timeclock.example")
        // The fetch runs off the main thread, so the real sleep gives it time to finish before
        // idle() runs whatever it posted back.
        Thread.sleep(300)
        idle()
        assertEquals(local, AlarmPrefs.load(context))

        TimeclockStub.signIn("page-load")
        // After the push, the server holds weekday 2 and an exit time of 17:30. The page-load
        // fetch merges this with the local exit sound and sets both alarms.
        assertTrue(ServerSyncClient.pushSchedule(AlarmConfig(enabled = true, weekdays = setOf(2), exitTime = "17:30")))
        client.onPageFinished(main.findView(), "https://timeclock.example")
        assertTrue(waitUntil { main.texts().contains("09:00 · 17:30") })
        assertEquals(AlarmConfig(true, setOf(2), exitTime = "17:30", exitAudioUri = "content://media/exit.ogg"), AlarmPrefs.load(context))
        assertEquals(2, alarms.size)

        // Saved in the settings while the fetch was on its way: the late answer does not undo it.
        val saved = AlarmPrefs.load(context).copy(exitTime = "19:00")
        // slow pauses the server process, so this fetch is still waiting when the settings save
        // lands 100 ms later. Once the server resumes, the 500 ms sleep lets the late answer
        // arrive, and the stored exit time must still be 19:00.
        TimeclockStub.slow {
            client.onPageFinished(main.findView(), "https://timeclock.example")
            Thread.sleep(100)
            AlarmPrefs.save(context, saved)
        }
        Thread.sleep(500)
        assertEquals(saved, AlarmPrefs.load(context))
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val main = launch().get()
        main.webView().setCanGoBack(true)
        // With canGoBack true, a back press becomes one goBack and the activity stays. With
        // canGoBack false, goBack is not called again and the activity finishes.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, main.webView().goBackInvocations)
        assertFalse(main.isFinishing)

        main.webView().setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, main.webView().goBackInvocations)
        assertTrue(main.isFinishing)
    }

    @Test
    fun stopAlarmExtraStopsTheRingingService() {
        val intent = Intent(context, MainActivity::class.java).putExtra("stop_alarm", true)
        launch(intent)
        assertEquals(AlarmService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
    }
}
