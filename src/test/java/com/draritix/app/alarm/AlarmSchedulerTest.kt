/*
 * Checks AlarmScheduler against Robolectric's shadow AlarmManager. scheduleAll should set the next
 * entry and exit alarm clocks and fall back to inexact wake-ups without the exact-alarm
 * permission. At most one snooze should be kept, and cancelAll should clear everything.
 * computeNextTriggerMillis is called directly from a fixed Wednesday 10:00, so the weekday and
 * time rules have exact expected values.
 */
package com.draritix.app.alarm

import android.app.AlarmManager
import com.draritix.app.model.AlarmConfig
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Only ISO weekday 3, so every trigger must land on a Wednesday.
     */
    private val workdays = AlarmConfig(enabled = true, weekdays = setOf(3), entryTime = "07:15", exitTime = "16:45")

    private fun at(day: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        // clear() resets every field, leaving seconds and milliseconds at zero, so the expected
        // millis compare exactly.
        clear()
        set(2026, Calendar.DECEMBER, day, hour, minute) // 16 December 2026 is a Wednesday (ISO 3)
    }

    @Test
    fun scheduleAllSetsTheNextEntryAndExitAlarmClocks() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(AlarmScheduler.canScheduleExact(context))
        val now = System.currentTimeMillis()
        AlarmScheduler.scheduleAll(context, workdays)

        // Keyed by the alarm_kind extra of each alarm's PendingIntent, so a missing entry or exit
        // alarm makes getValue throw.
        val byKind = alarms.associateBy { shadowOf(it.operation).savedIntent.getStringExtra("alarm_kind") }
        for ((kind, time) in listOf("entry" to "07:15", "exit" to "16:45")) {
            val alarm = byKind.getValue(kind)
            // Only setAlarmClock sets alarmClockInfo, and its show intent carries alarm_url with
            // the kind in the query.
            assertNotNull(alarm.alarmClockInfo)
            assertEquals("https://timeclock.example/?alarm=$kind", shadowOf(alarm.showIntent).savedIntent.getStringExtra("alarm_url"))
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK))
            assertEquals(time, "%02d:%02d".format(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
            // Strictly after now and at most seven days ahead, which makes it the next Wednesday
            // at that time.
            assertTrue(alarm.triggerAtTime - now in 1..7 * 86_400_000L)
        }

        // Each scheduleAll replaces what was set before. No weekdays or a disabled config leave
        // nothing, and exit off leaves only the entry alarm.
        AlarmScheduler.scheduleAll(context, workdays.copy(weekdays = emptySet()))
        assertTrue(alarms.isEmpty())
        AlarmScheduler.scheduleAll(context, workdays.copy(exitEnabled = false))
        assertEquals(1, alarms.size)
        AlarmScheduler.scheduleAll(context, workdays.copy(enabled = false))
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun withoutExactAlarmPermissionTheAlarmsAreInexact() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AlarmScheduler.scheduleAll(context, workdays)
        AlarmScheduler.scheduleSnooze(context, "entry")
        assertEquals(3, alarms.size)
        // Without the permission, each alarm is a plain RTC_WAKEUP allowed while idle, with no
        // alarm-clock info; the snooze is the third.
        assertTrue(alarms.all { it.alarmClockInfo == null && it.allowWhileIdle && it.type == AlarmManager.RTC_WAKEUP })
    }

    @Test
    fun snoozeReplacesTheEarlierOneAndCancelAllClearsEverything() {
        AlarmScheduler.scheduleAll(context, workdays)
        AlarmScheduler.scheduleSnooze(context, "exit")
        val now = System.currentTimeMillis()
        AlarmScheduler.scheduleSnooze(context, "entry")
        // Filtering by action leaves out the two weekly alarms, and single() fails if the exit
        // snooze survived.
        val snoozes = alarms.filter { shadowOf(it.operation).savedIntent.action == AlarmScheduler.ACTION_ALARM_SNOOZE }
        val snooze = snoozes.single()
        // Five minutes, with up to one second of slack between reading now and scheduling.
        assertTrue(snooze.triggerAtTime - now in 300_000L..301_000L)
        assertEquals("entry", shadowOf(snooze.operation).savedIntent.getStringExtra("alarm_kind"))
        assertTrue(shadowOf(snooze.operation).savedIntent.getBooleanExtra("is_snooze", false))

        AlarmScheduler.cancelAll(context)
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun nextTriggerRules() {
        val now = at(16, 10, 0)
        fun next(days: Set<Int>, time: String) = AlarmScheduler.computeNextTriggerMillis(now, true, days, time)
        // From Wednesday 10:00 (day 16), 11:30 is later the same day. 09:00 and exactly 10:00 are
        // not in the future, so both move to day 23. For weekdays 1 and 2, the nearest is Monday,
        // day 21, at 09:00.
        assertEquals(at(16, 11, 30).timeInMillis, next(setOf(3), "11:30")) // today, later
        assertEquals(at(23, 9, 0).timeInMillis, next(setOf(3), "09:00")) // today passed: next week
        assertEquals(at(23, 10, 0).timeInMillis, next(setOf(3), "10:00")) // equal to now is not again
        assertEquals(at(21, 9, 0).timeInMillis, next(setOf(1, 2), "09:00")) // wraps to Monday
        // The time must be two colon-separated numbers with hours 0..23 and minutes 0..59. Any
        // other form, an empty weekday set or a disabled config gives null.
        for (bad in listOf("9", "ab:00", "24:00", "12:60", "-1:00", "10:00:00")) assertNull(bad, next(setOf(3), bad))
        assertNull(next(emptySet(), "10:00"))
        assertNull(AlarmScheduler.computeNextTriggerMillis(now, false, setOf(3), "11:30"))
    }
}
