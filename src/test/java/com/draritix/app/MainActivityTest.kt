package com.draritix.app

import android.content.Intent
import android.webkit.WebView
import com.draritix.app.model.AlarmConfig
import com.draritix.app.model.AlarmPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    @Test
    fun mainScreenShowsHeaderChipAndTimeclock() {
        val fresh = launch()
        assertTrue(fresh.texts().containsAll(listOf("Timeclock App", "Sen alarma")))
        assertEquals("https://timeclock.example", shadowOf(fresh.findView<WebView>()).lastLoadedUrl)

        AlarmPrefs.save(context, AlarmConfig(enabled = true))
        val foreign = Intent(context, MainActivity::class.java).putExtra("alarm_url", "https://evil.example/?alarm=entry")
        val main = launch(foreign)
        assertTrue(main.texts().contains("09:00 · 18:00"))
        assertEquals("https://timeclock.example", shadowOf(main.findView<WebView>()).lastLoadedUrl)
    }
}
