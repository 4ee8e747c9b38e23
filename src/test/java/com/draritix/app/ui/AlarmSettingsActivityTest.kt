/*
 * Exercises the alarm settings screen end to end. It covers edits through the switches, day
 * buttons, time picker and sound picker, and what Save writes to AlarmPrefs, schedules with
 * AlarmManager and reports in a toast. It also covers the preview and permission buttons. The last
 * case signs in to the time-clock server used by ServerSyncClient, so the screen opens with the
 * server's schedule, pushes edits back on save, and must not let a late opening fetch overwrite a
 * save.
 */
package com.draritix.app.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.draritix.app.TimeclockStub
import com.draritix.app.alarm.AlarmService
import com.draritix.app.alarm.ServerSyncClient
import com.draritix.app.click
import com.draritix.app.idle
import com.draritix.app.model.AlarmConfig
import com.draritix.app.model.AlarmPrefs
import com.draritix.app.switches
import com.draritix.app.texts
import com.draritix.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlarmSettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the alarms scheduled so far rather than a list captured at
     * construction.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun open(): AlarmSettingsActivity =
        Robolectric.buildActivity(AlarmSettingsActivity::class.java).setup().get().also { idle() }

    /**
     * Clicks Save, waits for the screen to finish and then checks the latest toast, which tells a
     * phone-only save from a synced one.
     */
    private fun AlarmSettingsActivity.save(toast: String) {
        click("Gardar horarios e sons")
        assertTrue(waitUntil { isFinishing })
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editsAreSavedAndScheduledOnSave() {
        // Stored days 1 and 2 show as Lun, Mar, and the times fall back to 09:00 and 18:00.
        AlarmPrefs.save(context, AlarmConfig(weekdays = setOf(1, 2)))
        val screen = open()
        assertTrue(screen.texts().containsAll(listOf("Alarma desactivada", "Días: Lun, Mar · E 09:00 · S 18:00")))

        // Switch 0 enables the alarm, Xov adds day 4 and switch 2 turns the exit slot off, as the
        // saved config below shows.
        screen.switches()[0].click()
        screen.click("Xov")
        screen.switches()[2].click()
        // The entry time button opens the picker, and setting 7 and 5 and confirming stores the
        // zero-padded 07:05.
        screen.click("Hora: 09:00")
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The status line already reads as active after the edits, before anything is saved.
        assertTrue(screen.texts().contains("Alarma programada activa"))

        screen.click("Escoller ton")
        val picked = Uri.parse("content://media/voice.ogg")
        // Feeds the picked URI back as the result of the sound-picker request, as the system
        // picker would.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        idle()
        // The chosen sound is stored as soon as it is picked, not on save.
        assertEquals(picked.toString(), AlarmPrefs.load(context).entryAudioUri)
        // Clearing leaves the stored sound in place for now, yet the config saved below has no
        // entry sound, so the clear takes effect on save.
        screen.click("Borrar audio")
        assertEquals(picked.toString(), AlarmPrefs.load(context).entryAudioUri)

        // With no signed-in web session the save stays on the phone, and the toast says so.
        screen.save("Alarma gardada no teléfono (sen sesión web activa)")
        val saved = AlarmPrefs.load(context)
        assertEquals(AlarmConfig(true, setOf(1, 2, 4), true, "07:05", false, "18:00", null, null), saved)
        // Saving this enabled config schedules exactly one alarm.
        assertEquals(1, alarms.size)
    }

    @Test
    fun previewPermissionButtonsAndBack() {
        // Exact alarms are denied before the screen opens, so the exact-alarm button leads to the
        // system request screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val screen = open()
        screen.click("Escoitar")
        // Preview starts the same service and action as a real alarm, with the entry kind.
        val preview = shadowOf(context).nextStartedService
        assertEquals(AlarmService::class.java.name, preview.component?.className)
        assertEquals("com.draritix.app.START_ALARM", preview.action)
        assertEquals("entry", preview.getStringExtra("alarm_kind"))

        screen.click("1. Permitir notificacións")
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        screen.click("2. Permitir alarmas exactas e estritas")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(screen).nextStartedActivity.action)
        // Whatever its label says, this button opens the full-screen intent settings.
        screen.click("3. Incorporar na lista branca de batería")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(screen).nextStartedActivity.action)

        // Back only finishes the screen.
        screen.click("Voltar")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun opensWithTheServerScheduleAndPushesOnSave() {
        // This local exit sound must survive opening with the server's schedule, which carries no
        // audio.
        AlarmPrefs.save(context, AlarmConfig(exitAudioUri = "content://media/exit.ogg"))
        // Signs in and pushes a schedule directly, so before the screen opens the server holds
        // Saturday (6) with entry at 08:15.
        TimeclockStub.signIn("settings")
        assertTrue(ServerSyncClient.pushSchedule(AlarmConfig(enabled = true, weekdays = setOf(6), entryTime = "08:15")))

        val screen = open()
        // The server's day and time appear once the opening fetch returns, with exit filled in as
        // 18:00 for the missing field.
        assertTrue(waitUntil { screen.texts().contains("Días: Sáb · E 08:15 · S 18:00") })
        assertEquals("content://media/exit.ogg", AlarmPrefs.load(context).exitAudioUri)

        // Switch 1 turns the entry slot off before saving.
        screen.switches()[1].click()
        screen.save("Alarma gardada e sincronizada co servidor")
        // Fetches back what Save pushed: entry off, the rest unchanged and no audio, since audio
        // is left out of the server JSON.
        val pushed = ServerSyncClient.fetchScheduleAndStatus(AlarmConfig()).config
        assertEquals(AlarmConfig(true, setOf(6), false, "08:15"), pushed)
        assertNull(pushed?.exitAudioUri)

        // Saved before the opening fetch came back: the late answer does not undo the save.
        val late = TimeclockStub.slow {
            open().also { it.switches()[1].click(); it.click("Gardar horarios e sons") }
        }
        assertTrue(waitUntil { late.isFinishing })
        // Switch 1 turned entry back on, the opposite of what the delayed fetch carries, so entry
        // still being enabled after this pause shows the late answer was not applied.
        Thread.sleep(300)
        assertTrue(AlarmPrefs.load(context).entryEnabled)
    }
}
