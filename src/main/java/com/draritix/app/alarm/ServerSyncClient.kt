/*
 * Exchanges the alarm schedule with a remote server, authenticating with the session cookie that
 * the platform CookieManager holds for BASE_URL. fetchScheduleAndStatus sends a GET and reads two
 * things from the reply: a schedule, which AlarmConfig.fromJson merges over the caller's existing
 * config, and per-alarm ring flags. pushSchedule sends the local config as JSON with a PUT. Each
 * call opens its own connection and disconnects it in a finally block, so no connection state
 * carries over between calls.
 */
package com.draritix.app.alarm

import android.webkit.CookieManager
import com.draritix.app.model.AlarmConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ServerSyncClient {

    const val BASE_URL = "https://timeclock.example"
    private const val SCHEDULE_ENDPOINT = "$BASE_URL/api/reminders/schedule"

    data class SyncResult(
        val config: AlarmConfig?,
        val shouldRingEntry: Boolean,
        val shouldRingExit: Boolean,
        val serverResponded: Boolean
    )

    // Without a session or a usable answer, both alarms keep ringing and no schedule is returned.
    fun fetchScheduleAndStatus(existing: AlarmConfig): SyncResult {
        val cookie = CookieManager.getInstance().getCookie(BASE_URL)
        if (cookie.isNullOrBlank()) {
            return SyncResult(
                config = null,
                shouldRingEntry = true,
                shouldRingExit = true,
                serverResponded = false
            )
        }

        /**
         * If building the URL or opening the connection throws, the result matches the no-session
         * case.
         */
        val connection = try {
            (URL(SCHEDULE_ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000
                readTimeout = 3000
                setRequestProperty("Cookie", cookie)
                setRequestProperty("Accept", "application/json")
            }
        } catch (_: Exception) {
            return SyncResult(
                config = null,
                shouldRingEntry = true,
                shouldRingExit = true,
                serverResponded = false
            )
        }

        return try {
            // Only status 200 counts as an answer; any other code falls back. The early return
            // still runs the finally block, so the connection is disconnected.
            if (connection.responseCode != 200) {
                return SyncResult(
                    config = null,
                    shouldRingEntry = true,
                    shouldRingExit = true,
                    serverResponded = false
                )
            }

            // A body that is not a JSON object makes the JSONObject constructor throw. The catch
            // below then reports serverResponded false.
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(body)
            val scheduleJson = root.optJSONObject("schedule")
            val statusJson = root.optJSONObject("status")

            // A reply without a schedule object gives a null config even though serverResponded is
            // true. Callers need serverResponded to tell an absent schedule apart from a failed
            // request.
            val config = scheduleJson?.let { AlarmConfig.fromJson(it, existing) }

            SyncResult(
                config = config,
                shouldRingEntry = statusJson?.optBoolean("should_ring_entry", true) ?: true,
                shouldRingExit = statusJson?.optBoolean("should_ring_exit", true) ?: true,
                serverResponded = true
            )
        } catch (_: Exception) {
            SyncResult(
                config = null,
                shouldRingEntry = true,
                shouldRingExit = true,
                serverResponded = false
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns true only for a 2xx reply. A missing cookie, a failed connection setup, a write
     * error or any other status all give false.
     */
    fun pushSchedule(config: AlarmConfig): Boolean {
        val cookie = CookieManager.getInstance().getCookie(BASE_URL)
        if (cookie.isNullOrBlank()) return false

        val connection = try {
            (URL(SCHEDULE_ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                connectTimeout = 4000
                readTimeout = 4000
                doOutput = true
                setRequestProperty("Cookie", cookie)
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        } catch (_: Exception) {
            return false
        }

        return try {
            // The body is written and its stream closed before responseCode is read. Reading
            // responseCode completes the request and waits for the reply.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use {
                it.write(config.toServerJson().toString())
            }
            connection.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }
}
