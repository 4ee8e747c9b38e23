/*
 * Starts AlarmService through Robolectric's service controller and inspects what it posted and
 * what it plays. That covers the notification's full-screen and stop intents, the data source and
 * state of the MediaPlayer and the cleanup on destroy. Every player the shadow creates is
 * collected, so players.last() is the one playing even after the fallback path has built more than
 * one.
 */
package com.draritix.app.alarm

import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import com.draritix.app.MainActivity
import com.draritix.app.R
import com.draritix.app.model.AlarmConfig
import com.draritix.app.model.AlarmPrefs
import com.draritix.app.ui.AlarmRingingActivity
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<MediaPlayer>()
    private val chosen = Uri.parse("content://media/exit-voice.ogg")
    /**
     * Built the same way AlarmService builds the built-in URI, from the package name and the raw
     * resource id.
     */
    private val builtInExit = Uri.parse("android.resource://com.draritix.app/${R.raw.alarm_exit}")

    private fun source(uri: Uri) = DataSource.toDataSource(context, uri)

    @Before
    fun players() {
        // The create listener sees every MediaPlayer constructed, including one released after a
        // failed source.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Registers media info for the built-in exit sound, a 1000 ms duration with no preparation
        // delay, so the shadow can prepare it in both tests.
        ShadowMediaPlayer.addMediaInfo(source(builtInExit), MediaInfo(1000, 0))
    }

    private fun ring(kind: String) = Robolectric.buildService(
        AlarmService::class.java,
        Intent("com.draritix.app.START_ALARM").putExtra(AlarmScheduler.EXTRA_ALARM_KIND, kind)
    ).create().startCommand(0, 1)

    @Test
    fun ringsTheChosenSoundWithAFullScreenNotificationUntilStopped() {
        AlarmPrefs.save(context, AlarmConfig(exitAudioUri = chosen.toString()))
        ShadowMediaPlayer.addMediaInfo(source(chosen), MediaInfo(1000, 0))
        val controller = ring("exit")

        val notification = shadowOf(controller.get()).lastForegroundNotification
        val ringing = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(AlarmRingingActivity::class.java.name, ringing.component?.className)
        assertEquals("exit", ringing.getStringExtra("alarm_kind"))
        // actions[0] is the Parar action.
        val stop = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, stop.component?.className)
        assertTrue(stop.getBooleanExtra("stop_alarm", false))

        val player = players.last()
        assertEquals(source(chosen), shadowOf(player).dataSource)
        assertTrue(player.isPlaying && player.isLooping)

        controller.destroy()
        // END is the shadow state after release(), which onDestroy calls; removing the foreground
        // notification leaves none posted.
        assertEquals(State.END, shadowOf(player).state)
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun aChosenFileThatCannotBeOpenedFallsBackToTheBuiltInSound() {
        AlarmPrefs.save(context, AlarmConfig(exitAudioUri = chosen.toString()))
        // setDataSource throws for the chosen file, so AlarmService releases that player and
        // prepares a second one with the built-in exit sound.
        ShadowMediaPlayer.addException(source(chosen), IOException("gone"))
        ring("exit")
        val player = players.last()
        assertEquals(source(builtInExit), shadowOf(player).dataSource)
        assertTrue(player.isPlaying && player.isLooping)
    }
}
