/*
 * Registers, replaces and cancels the app's alarms with AlarmManager, all delivered as broadcasts
 * to AlarmReceiver. Each alarm kind has a fixed action and request code, so re-registering
 * replaces the earlier PendingIntent and cancelling can find it again. The next entry or exit time
 * comes from computeNextTriggerMillis, which searches up to a week ahead for an allowed weekday.
 * Both setters use setAlarmClock when exact alarms are permitted and setAndAllowWhileIdle
 * otherwise.
 */
package com.draritix.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.draritix.app.MainActivity
import com.draritix.app.model.AlarmConfig
import java.util.Calendar

object AlarmScheduler {
    const val ACTION_ALARM_ENTRY = "com.draritix.app.ACTION_ALARM_ENTRY"
    const val ACTION_ALARM_EXIT = "com.draritix.app.ACTION_ALARM_EXIT"
    const val ACTION_ALARM_SNOOZE = "com.draritix.app.ACTION_ALARM_SNOOZE"
    const val EXTRA_ALARM_KIND = "alarm_kind"
    const val EXTRA_IS_SNOOZE = "is_snooze"
    const val KIND_ENTRY = "entry"
    const val KIND_EXIT = "exit"

    /**
     * These codes, together with the action, identify each PendingIntent. They must match between
     * the setters and cancelPending, or a cancel would miss its alarm.
     */
    private const val REQ_ENTRY = 1001
    private const val REQ_EXIT = 1002
    private const val REQ_SNOOZE = 1003

    /**
     * Entry and exit are cancelled first, so a disabled config or an empty weekday set leaves
     * neither armed. A pending snooze is left alone here; only cancelAll clears it.
     */
    fun scheduleAll(context: Context, config: AlarmConfig) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        cancelPending(context, am, ACTION_ALARM_ENTRY, REQ_ENTRY)
        cancelPending(context, am, ACTION_ALARM_EXIT, REQ_EXIT)

        if (!config.enabled || config.weekdays.isEmpty()) return
        val now = Calendar.getInstance()

        if (config.entryEnabled) {
            computeNextTriggerMillis(
                now,
                true,
                config.weekdays,
                config.entryTime
            )?.let { triggerAt ->
                setExactAlarmClock(context, am, ACTION_ALARM_ENTRY, KIND_ENTRY, REQ_ENTRY, triggerAt)
            }
        }

        if (config.exitEnabled) {
            computeNextTriggerMillis(
                now,
                true,
                config.weekdays,
                config.exitTime
            )?.let { triggerAt ->
                setExactAlarmClock(context, am, ACTION_ALARM_EXIT, KIND_EXIT, REQ_EXIT, triggerAt)
            }
        }
    }

    fun scheduleSnooze(context: Context, kind: String, minutes: Int = 5) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Int minutes times a Long literal is computed in Long. The default of 5 gives 300,000 ms
        // from now.
        val triggerAt = System.currentTimeMillis() + minutes * 60_000L

        val snoozeIntent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_ALARM_SNOOZE
            putExtra(EXTRA_ALARM_KIND, kind)
            putExtra(EXTRA_IS_SNOOZE, true)
        }
        // The fixed REQ_SNOOZE with FLAG_UPDATE_CURRENT means a new snooze replaces any earlier
        // one instead of stacking.
        val snoozePending = PendingIntent.getBroadcast(
            context,
            REQ_SNOOZE,
            snoozeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val showIntent = Intent(context, MainActivity::class.java)
        // This activity intent is what the system opens from the alarm-clock info. Its code, 1103,
        // differs from those used by setExactAlarmClock (1101 and 1102).
        val showPending = PendingIntent.getActivity(
            context, 1103, showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Without exact-alarm permission on API 31+, fall back to an inexact alarm, as for the others
        if (!canScheduleExact(context)) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, snoozePending)
        } else {
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, showPending), snoozePending)
        }
    }

    /**
     * Every alarm kind is cleared, snooze included.
     */
    fun cancelAll(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        cancelPending(context, am, ACTION_ALARM_ENTRY, REQ_ENTRY)
        cancelPending(context, am, ACTION_ALARM_EXIT, REQ_EXIT)
        cancelPending(context, am, ACTION_ALARM_SNOOZE, REQ_SNOOZE)
    }

    /**
     * Below API 31 there is no exact-alarm permission, so exact scheduling is always allowed.
     */
    fun canScheduleExact(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return am.canScheduleExactAlarms()
    }

    /**
     * Returns null for a disabled call, no weekdays, or a time that is not valid H:M within 0-23
     * and 0-59. Example: it is Monday 09:00, weekdays={1} and the time is "08:30". Offset 0 gives
     * Monday 08:30, which is not after now and is skipped. Offsets 1 to 6 are not Mondays. Offset
     * 7 returns next Monday 08:30.
     */
    fun computeNextTriggerMillis(now: Calendar, enabled: Boolean, weekdays: Set<Int>, timeHhMm: String): Long? {
        if (!enabled || weekdays.isEmpty()) return null

        val parts = timeHhMm.split(":")
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null

        // Offsets 0 to 7 span eight days, so a weekday whose time has already passed today is
        // still found a week later.
        for (offset in 0..7) {
            val target = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            val isoDay = calendarDayToIso(target.get(Calendar.DAY_OF_WEEK))
            if (isoDay !in weekdays) continue
            // A time equal to now counts as passed, so an alarm firing right now is not
            // immediately re-armed for the same instant.
            if (target.timeInMillis <= now.timeInMillis) continue
            return target.timeInMillis
        }

        return null
    }

    /**
     * The broadcast carries the kind and is_snooze=false for AlarmReceiver. The activity intent
     * carries an alarm_url extra built from the kind.
     */
    private fun setExactAlarmClock(
        context: Context, am: AlarmManager,
        action: String, kind: String, reqCode: Int, triggerAtMillis: Long
    ) {
        val broadcastIntent = Intent(context, AlarmReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_ALARM_KIND, kind)
            putExtra(EXTRA_IS_SNOOZE, false)
        }
        val broadcastPending = PendingIntent.getBroadcast(
            context, reqCode, broadcastIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val deepLinkIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("alarm_url", "https://timeclock.example/?alarm=$kind")
        }
        // Adding 100 keeps the activity PendingIntent apart from the broadcast one: 1101 for entry
        // and 1102 for exit.
        val deepLinkPending = PendingIntent.getActivity(
            context, reqCode + 100, deepLinkIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Without exact-alarm permission on API 31+, fall back to an inexact alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, broadcastPending)
        } else {
            am.setAlarmClock(
                AlarmManager.AlarmClockInfo(triggerAtMillis, deepLinkPending),
                broadcastPending
            )
        }
    }

    /**
     * Intent matching ignores extras, so an intent with only the action still finds the stored
     * alarm. FLAG_NO_CREATE returns null when none exists, which avoids creating one just to
     * cancel it.
     */
    private fun cancelPending(context: Context, am: AlarmManager, action: String, reqCode: Int) {
        val intent = Intent(context, AlarmReceiver::class.java).apply { this.action = action }
        val pi = PendingIntent.getBroadcast(
            context, reqCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        )
        if (pi != null) {
            am.cancel(pi)
            pi.cancel()
        }
    }

    /**
     * Maps Calendar's Sunday-first constants to the 1 (Monday) to 7 (Sunday) numbering used in the
     * weekdays set.
     */
    private fun calendarDayToIso(calDay: Int): Int = when (calDay) {
        Calendar.MONDAY -> 1
        Calendar.TUESDAY -> 2
        Calendar.WEDNESDAY -> 3
        Calendar.THURSDAY -> 4
        Calendar.FRIDAY -> 5
        Calendar.SATURDAY -> 6
        Calendar.SUNDAY -> 7
        else -> 1
    }
}
