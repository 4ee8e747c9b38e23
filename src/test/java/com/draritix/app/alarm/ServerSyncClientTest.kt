/*
 * Exercises ServerSyncClient against the TimeclockServer process. A pushed schedule should come
 * back from fetchScheduleAndStatus with the ring flags, and every failure should give the same
 * fallback. That fallback, noAnswer, has no schedule, asks both alarms to ring and marks the
 * server as not having responded.
 */
package com.draritix.app.alarm

import android.webkit.CookieManager
import com.draritix.app.TimeclockStub
import com.draritix.app.alarm.ServerSyncClient.SyncResult
import com.draritix.app.model.AlarmConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerSyncClientTest {
    private val local = AlarmConfig(entryAudioUri = "content://media/entry.ogg")
    private val noAnswer = SyncResult(null, shouldRingEntry = true, shouldRingExit = true, serverResponded = false)

    @Test
    fun pushedScheduleComesBackWithTheStatus() {
        TimeclockStub.signIn("sync")
        val pushed = AlarmConfig(enabled = true, weekdays = setOf(5, 1), exitEnabled = false, exitTime = "15:00")
        assertTrue(ServerSyncClient.pushSchedule(pushed))
        TimeclockStub.punch("sync", "exit")
        // The fetch keeps the local sound over the server's. After the exit punch only entry
        // should still ring, so the flags read true, false, true.
        assertEquals(
            SyncResult(pushed.copy(entryAudioUri = local.entryAudioUri), true, false, true),
            ServerSyncClient.fetchScheduleAndStatus(local)
        )
    }

    @Test
    fun failuresGiveTheDocumentedResult() {
        // No session: nothing is sent.
        assertEquals(noAnswer, ServerSyncClient.fetchScheduleAndStatus(local))
        assertFalse(ServerSyncClient.pushSchedule(local))

        // A cookie that is no session: the server answers 401.
        TimeclockStub.start()
        CookieManager.getInstance().setCookie("https://timeclock.example", "theme=dark")
        assertEquals(noAnswer, ServerSyncClient.fetchScheduleAndStatus(local))
        assertFalse(ServerSyncClient.pushSchedule(local))

        // Signed in, nothing stored yet: an answer without a schedule.
        TimeclockStub.signIn("fresh")
        // A responding server with nothing stored gives no schedule, yet both flags are true.
        assertEquals(SyncResult(null, true, true, true), ServerSyncClient.fetchScheduleAndStatus(local))

        // No server.
        TimeclockStub.stop()
        assertEquals(noAnswer, ServerSyncClient.fetchScheduleAndStatus(local))
        assertFalse(ServerSyncClient.pushSchedule(local))
    }
}
