/*
 * Holds the user's alarm schedule and converts it to and from the server's JSON form. toServerJson
 * writes the schedule fields under snake_case keys and leaves out the audio URIs. fromJson
 * rebuilds a config from a server object layered over an existing config.
 */
package com.draritix.app.model

import org.json.JSONArray
import org.json.JSONObject

data class AlarmConfig(
    val enabled: Boolean = false,
    val weekdays: Set<Int> = setOf(1, 2, 3, 4, 5),
    val entryEnabled: Boolean = true,
    val entryTime: String = "09:00",
    val exitEnabled: Boolean = true,
    val exitTime: String = "18:00",
    val entryAudioUri: String? = null,
    val exitAudioUri: String? = null
) {
    fun toServerJson(): JSONObject {
        val days = JSONArray()
        // Weekdays are sorted so the array order is stable. For example, the set {5, 1, 3} is sent
        // as [1,3,5].
        weekdays.sorted().forEach { days.put(it) }
        return JSONObject().apply {
            put("enabled", enabled)
            put("weekdays", days)
            put("entry_enabled", entryEnabled)
            put("entry_time", entryTime)
            put("exit_enabled", exitEnabled)
            put("exit_time", exitTime)
        }
    }

    companion object {
        // Missing fields fall back to the existing config; audio URIs are local only and always kept.
        fun fromJson(obj: JSONObject, existing: AlarmConfig = AlarmConfig()): AlarmConfig {
            val days = linkedSetOf<Int>()
            val weekdaysJson = obj.optJSONArray("weekdays")
            // A present array replaces the existing days outright, so an empty or all-invalid
            // array yields an empty set. Entries outside 1..7 or unreadable as integers are
            // dropped: [1, 9, "x", 3] gives {1, 3}.
            if (weekdaysJson != null) {
                for (i in 0 until weekdaysJson.length()) {
                    val day = weekdaysJson.optInt(i, -1)
                    if (day in 1..7) days.add(day)
                }
            } else {
                days.addAll(existing.weekdays)
            }
            return AlarmConfig(
                enabled = obj.optBoolean("enabled", existing.enabled),
                weekdays = days,
                entryEnabled = obj.optBoolean("entry_enabled", existing.entryEnabled),
                entryTime = obj.optString("entry_time", existing.entryTime).ifBlank { "09:00" },
                exitEnabled = obj.optBoolean("exit_enabled", existing.exitEnabled),
                exitTime = obj.optString("exit_time", existing.exitTime).ifBlank { "18:00" },
                entryAudioUri = existing.entryAudioUri,
                exitAudioUri = existing.exitAudioUri
            )
        }
    }
}
