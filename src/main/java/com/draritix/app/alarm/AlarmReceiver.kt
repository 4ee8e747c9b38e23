/*
 * Turns alarm broadcasts into a ringing alarm and keeps the alarm chain armed. Boot and
 * exact-alarm permission broadcasts re-register every alarm from the saved prefs and stop there.
 * Entry and exit alarms re-arm the next occurrence first, then ask the server on a worker thread
 * for fresh config and ring flags. A snooze skips the server and always rings. A wake lock and
 * goAsync keep the process alive until the worker either starts AlarmService or decides not to
 * ring.
 */
package com.draritix.app.alarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.draritix.app.model.AlarmPrefs

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action cannot be classified, so it is dropped.
        val action = intent.action ?: return

        // AlarmManager registrations do not survive a reboot. A permission change can switch
        // between the exact and inexact paths, so everything is rebuilt from the stored config.
        if (action == Intent.ACTION_BOOT_COMPLETED ||
            action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
        ) {
            val config = AlarmPrefs.load(context)
            AlarmScheduler.scheduleAll(context, config)
            return
        }

        // A missing kind counts as an entry alarm. Later on, any kind other than KIND_EXIT also
        // reads the entry ring flag.
        val kind = intent.getStringExtra(AlarmScheduler.EXTRA_ALARM_KIND) ?: AlarmScheduler.KIND_ENTRY
        val isSnooze = intent.getBooleanExtra(AlarmScheduler.EXTRA_IS_SNOOZE, false)

        // Keep the CPU awake for up to 10 s while the background work runs
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Draritix:AlarmReceiver")
        wakeLock.acquire(10_000L)

        // goAsync lets the thread outlive onReceive. The finally block must call finish, or the
        // broadcast stays pending until the system times it out.
        val pendingResult = goAsync()
        Thread {
            try {
                val config = AlarmPrefs.load(context)

                // Re-arming before the network call means the next occurrence is set even if the
                // fetch throws. A snooze is a one-off that the regular entry/exit alarms do not
                // depend on, so it re-arms nothing.
                if (!isSnooze) {
                    AlarmScheduler.scheduleAll(context, config)
                }

                val shouldRing: Boolean
                if (isSnooze) {
                    // Snooze always rings
                    shouldRing = true
                } else {
                    val result = ServerSyncClient.fetchScheduleAndStatus(config)

                    // The server config replaces the local one, but the audio URIs are
                    // device-local choices, so they are carried over before saving and
                    // rescheduling.
                    result.config?.let { serverConfig ->
                        val merged = serverConfig.copy(
                            entryAudioUri = config.entryAudioUri,
                            exitAudioUri = config.exitAudioUri
                        )
                        AlarmPrefs.save(context, merged)
                        AlarmScheduler.scheduleAll(context, merged)
                    }

                    // If the server answers with shouldRingExit=false, an exit alarm stays silent.
                    // If there is no response at all, the alarm rings.
                    shouldRing = when {
                        result.serverResponded -> when (kind) {
                            AlarmScheduler.KIND_EXIT -> result.shouldRingExit
                            else      -> result.shouldRingEntry
                        }
                        else -> true // server didn't respond: ring as scheduled
                    }
                }

                if (shouldRing) {
                    val serviceIntent = Intent(context, AlarmService::class.java).apply {
                        this.action = "com.draritix.app.START_ALARM"
                        putExtra(AlarmScheduler.EXTRA_ALARM_KIND, kind)
                    }
                    ContextCompat.startForegroundService(context, serviceIntent)
                }
            } finally {
                if (wakeLock.isHeld) wakeLock.release()
                pendingResult.finish()
            }
        }.start()
    }
}
