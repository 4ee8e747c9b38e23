/*
 * Drives the ringing screen the way a real alarm opens it. It starts AlarmService with a
 * start-alarm intent, takes the full-screen intent from its foreground notification and builds the
 * activity from that. Each button is then checked for stopping the sound service and for its own
 * effect: punching hands a URL to MainActivity, snoozing schedules a new alarm, and dismissing
 * only finishes. A second case shows that punching on a locked screen waits for the keyguard to
 * unlock before opening the main screen.
 */
package com.draritix.app.ui

import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Intent
import android.webkit.WebView
import com.draritix.app.MainActivity
import com.draritix.app.alarm.AlarmScheduler
import com.draritix.app.alarm.AlarmService
import com.draritix.app.click
import com.draritix.app.findView
import com.draritix.app.idle
import com.draritix.app.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmRingingActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Opens the screen from the intent that AlarmService's notification carries. */
    private fun ringing(kind: String): AlarmRingingActivity {
        // startCommand makes the service post its foreground notification, and the kind extra is
        // what the screen later shows and passes on.
        val service = Robolectric.buildService(
            AlarmService::class.java,
            Intent("com.draritix.app.START_ALARM").putExtra(AlarmScheduler.EXTRA_ALARM_KIND, kind)
        ).create().startCommand(0, 1).get()
        // Unwraps the PendingIntent back to the Intent it was built from, so the activity gets the
        // extras the service put there.
        val intent = shadowOf(shadowOf(service).lastForegroundNotification.fullScreenIntent).savedIntent
        return Robolectric.buildActivity(AlarmRingingActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Every button must stop AlarmService. nextStoppedService also removes the entry it returns,
     * so each call checks a new stop.
     */
    private fun assertStoppedTheSound() =
        assertEquals(AlarmService::class.java.name, shadowOf(context).nextStoppedService.component?.className)

    @Test
    fun punchSnoozeAndDismiss() {
        // A MainActivity that is already running checks that the punch URL also arrives through a
        // new intent, not only through a fresh start.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val punch = ringing("exit")
        assertTrue(punch.texts().contains("Alarma de Saída"))
        punch.click("Picar agora")
        assertStoppedTheSound()
        val open = shadowOf(punch).nextStartedActivity
        assertEquals("https://timeclock.example/?alarm=exit", open.getStringExtra("alarm_url"))
        main.newIntent(open)
        assertEquals("https://timeclock.example/?alarm=exit", shadowOf(main.get().findView<WebView>()).lastLoadedUrl)
        // A cold start from the same intent must load the URL too, so both entry paths read
        // alarm_url.
        val fresh = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertEquals("https://timeclock.example/?alarm=exit", shadowOf(fresh.findView<WebView>()).lastLoadedUrl)

        val snooze = ringing("entry")
        assertTrue(snooze.texts().contains("Alarma de Entrada"))
        // Taken before the click so the trigger time can be bounded: five minutes is 300 000 ms,
        // and the extra second allows for time spent in the click.
        val before = System.currentTimeMillis()
        snooze.click("Adiar 5 min")
        assertStoppedTheSound()
        // single() fails if the snooze scheduled anything other than exactly one alarm.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime - before in 300_000L..301_000L)
        // The snoozed alarm keeps its kind, so it rings again as an entry alarm.
        assertEquals("entry", shadowOf(alarm.operation).savedIntent.getStringExtra("alarm_kind"))
        assertTrue(snooze.isFinishing)

        val dismiss = ringing("entry")
        dismiss.click("Descartar")
        assertStoppedTheSound()
        assertTrue(dismiss.isFinishing)
    }

    @Test
    fun punchOnALockedScreenOpensTheMainScreenOnceUnlocked() {
        // The keyguard is locked before the screen opens, so the punch cannot open anything yet.
        val keyguard = shadowOf(context.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        val punch = ringing("entry")
        punch.click("Picar agora")
        assertStoppedTheSound()
        // Nothing is started while locked, even though the sound has already been stopped.
        assertNull(shadowOf(punch).nextStartedActivity)

        // Only after unlocking is MainActivity started with the entry URL and the ringing screen
        // finished.
        keyguard.setKeyguardLocked(false)
        assertEquals("https://timeclock.example/?alarm=entry", shadowOf(punch).nextStartedActivity.getStringExtra("alarm_url"))
        assertTrue(punch.isFinishing)
    }
}
