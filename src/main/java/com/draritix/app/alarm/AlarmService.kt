/*
 * Rings an alarm as a foreground service. Each start command posts a high-importance alarm
 * notification. Its tap and full-screen intent open AlarmRingingActivity with the alarm kind, and
 * its Parar action opens MainActivity with stop_alarm. The service then loops the kind's sound
 * from AlarmPrefs. The single MediaPlayer in player is replaced on every start and released in
 * onDestroy, which also removes the notification, so ringing lasts until something stops the
 * service.
 */
package com.draritix.app.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.draritix.app.MainActivity
import com.draritix.app.R
import com.draritix.app.model.AlarmPrefs
import com.draritix.app.ui.AlarmRingingActivity

/**
 * Servizo en primeiro plano que fai soar a alarma ("com.draritix.app.START_ALARM" con alarm_kind)
 * ata que se detén: notificación a pantalla completa e son en bucle.
 */
class AlarmService : Service() {
    /**
     * Holds one player at a time: startSound releases the previous one before assigning a new one,
     * and onDestroy releases and clears it.
     */
    private var player: MediaPlayer? = null

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing kind is treated as an entry alarm.
        val kind = intent?.getStringExtra(AlarmScheduler.EXTRA_ALARM_KIND) ?: AlarmScheduler.KIND_ENTRY
        // startForeground runs before the sound starts, so the notification is up from the first
        // moment; a later start with the same NOTIFICATION_ID replaces that notification rather
        // than adding a second one.
        startForeground(NOTIFICATION_ID, buildNotification(kind))
        startSound(kind)
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service with a null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player?.release()
        player = null
        // STOP_FOREGROUND_REMOVE drops the ongoing notification together with the foreground
        // state, so nothing stays posted once the alarm stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun buildNotification(kind: String): android.app.Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not duplicate it, so calling this on
        // every start only costs a lookup.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Alarmas", NotificationManager.IMPORTANCE_HIGH)
        )
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the ringing
        // screen always gets the kind of the latest start; FLAG_IMMUTABLE keeps whoever holds the
        // intent from filling it in.
        val ringing = PendingIntent.getActivity(
            this, REQ_RINGING,
            Intent(this, AlarmRingingActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(AlarmScheduler.EXTRA_ALARM_KIND, kind)
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // MainActivity stops this service when it gets stop_alarm.
        val stop = PendingIntent.getActivity(
            this, REQ_STOP,
            Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("stop_alarm", true)
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setOngoing keeps the notification from being swiped away, and the full-screen intent
        // lets the ringing screen open over the lock screen when the system allows it.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(if (kind == AlarmScheduler.KIND_EXIT) "Alarma de Saída" else "Alarma de Entrada")
            .setContentText("Toca para picar, adiar ou descartar")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(ringing)
            .setFullScreenIntent(ringing, true)
            .addAction(0, "Parar", stop)
            .build()
    }

    /** The kind's chosen file, else (also when that file can't be opened) the built-in sound. */
    private fun startSound(kind: String) {
        // Releases a player left by an earlier start command so that two loops never overlap.
        player?.release()
        val config = AlarmPrefs.load(this)
        val chosen = if (kind == AlarmScheduler.KIND_EXIT) config.exitAudioUri else config.entryAudioUri
        val builtIn = if (kind == AlarmScheduler.KIND_EXIT) R.raw.alarm_exit else R.raw.alarm_entry
        // A chosen URI that fails to prepare yields null, and the elvis then falls through to the
        // built-in raw resource of the same kind. For example, an exit alarm whose file is missing
        // plays R.raw.alarm_exit.
        player = chosen?.let { preparePlayer(Uri.parse(it)) }
            ?: preparePlayer(Uri.parse("android.resource://$packageName/$builtIn"))
        // If the built-in sound fails as well, player stays null and only the notification
        // remains.
        player?.start()
    }

    /**
     * Returns a prepared, looping player; if any step throws, it releases the player and returns
     * null.
     */
    private fun preparePlayer(uri: Uri): MediaPlayer? {
        val mp = MediaPlayer()
        return try {
            // USAGE_ALARM plays through the alarm stream, so the sound follows the alarm volume
            // rather than the media volume; the attributes must be set before prepare.
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(this, uri)
            mp.isLooping = true
            // prepare is synchronous, so any IO failure surfaces here and lands in the catch.
            mp.prepare()
            mp
        } catch (_: Exception) {
            mp.release()
            null
        }
    }

    companion object {
        private const val CHANNEL_ID = "draritix_alarm"
        private const val NOTIFICATION_ID = 42
        private const val REQ_RINGING = 1201
        private const val REQ_STOP = 1202
    }
}
