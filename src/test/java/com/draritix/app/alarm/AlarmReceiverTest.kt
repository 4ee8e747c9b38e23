/*
 * Fires AlarmReceiver the way scheduled alarms and boot do, then checks what follows: whether
 * AlarmService starts and with which kind, what AlarmPrefs holds and how many alarms are set. An
 * entry or exit alarm first asks the TimeclockServer process. It skips ringing when that slot is
 * already punched and rings anyway when the server can't answer.
 */
package com.draritix.app.alarm

import android.app.AlarmManager
import android.content.Intent
import com.draritix.app.TimeclockStub
import com.draritix.app.idle
import com.draritix.app.model.AlarmConfig
import com.draritix.app.model.AlarmPrefs
import com.draritix.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Delivers the broadcast as the alarm would, and waits for the receiver's work to end. */
    private fun fire(action: String, kind: String = AlarmScheduler.KIND_ENTRY, snooze: Boolean = false): Intent? {
        context.sendBroadcast(
            Intent(context, AlarmReceiver::class.java).setAction(action)
                .putExtra(AlarmScheduler.EXTRA_ALARM_KIND, kind).putExtra(AlarmScheduler.EXTRA_IS_SNOOZE, snooze)
        )
        idle()
        // The receiver's work ends when its wake lock is released, and waiting for that keeps the
        // assertions from racing it.
        assertTrue(waitUntil { ShadowPowerManager.getLatestWakeLock()?.isHeld == false })
        // nextStartedService removes what it returns, so each fire sees only the service it
        // caused, or null.
        return shadowOf(context).nextStartedService
    }

    private fun assertRings(kind: String, started: Intent?) {
        assertEquals(AlarmService::class.java.name, started?.component?.className)
        assertEquals("com.draritix.app.START_ALARM", started?.action)
        assertEquals(kind, started?.getStringExtra(AlarmScheduler.EXTRA_ALARM_KIND))
    }

    @Test
    fun entryAlarmAsksTheServerAndRingsUntilPunched() {
        AlarmPrefs.save(context, AlarmConfig(enabled = true, entryAudioUri = "content://media/entry.ogg"))
        TimeclockStub.signIn("receiver")
        val server = AlarmConfig(enabled = true, weekdays = setOf(1, 3), entryTime = "08:30")
        assertTrue(ServerSyncClient.pushSchedule(server))

        assertRings("entry", fire(AlarmScheduler.ACTION_ALARM_ENTRY))
        // The server's schedule replaces the local one except for the local entry sound. Weekdays
        // 1 and 3 with both slots enabled give two alarms, the next entry and the next exit.
        assertEquals(server.copy(entryAudioUri = "content://media/entry.ogg"), AlarmPrefs.load(context))
        assertEquals(2, alarms.size)

        // After the entry punch the same alarm starts nothing, while the exit alarm, not yet
        // punched, still rings.
        assertEquals(204, TimeclockStub.punch("receiver", "entry"))
        assertNull(fire(AlarmScheduler.ACTION_ALARM_ENTRY))
        assertRings("exit", fire(AlarmScheduler.ACTION_ALARM_EXIT, AlarmScheduler.KIND_EXIT))
        // A snooze rings without asking.
        assertRings("entry", fire(AlarmScheduler.ACTION_ALARM_SNOOZE, snooze = true))
    }

    @Test
    fun ringsWhenTheServerCannotAnswer() {
        AlarmPrefs.save(context, AlarmConfig(enabled = true))
        // With no session and no server, the exit alarm still rings and both next alarms are set
        // from the local config.
        assertRings("exit", fire(AlarmScheduler.ACTION_ALARM_EXIT, AlarmScheduler.KIND_EXIT))
        assertEquals(2, alarms.size)
    }

    @Test
    fun bootCompletedReschedules() {
        AlarmPrefs.save(context, AlarmConfig(enabled = true, exitEnabled = false))
        // setPackage delivers the implicit broadcast to the app's receiver. With exit disabled,
        // only one alarm is set and nothing rings.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        idle()
        assertEquals(1, alarms.size)
        assertNull(shadowOf(context).nextStartedService)
    }
}
