/*
 * Checks how AlarmConfig is read from server JSON, written back for the server, and stored through
 * AlarmPrefs. The existing fixture supplies fallback values, so each expectation shows which
 * fields come from the input and which are kept.
 */
package com.draritix.app.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlarmConfigTest {
    /**
     * Positional order, as the server JSON in the second test confirms: enabled, weekdays, entry
     * enabled, entry time, exit enabled, exit time, entry audio URI, exit audio URI.
     */
    private val existing = AlarmConfig(true, setOf(2, 4), false, "07:00", true, "15:00", "content://a", "content://b")

    @Test
    fun fromJsonRules() {
        // Absent fields keep the existing values.
        assertEquals(existing, AlarmConfig.fromJson(JSONObject("{}"), existing))
        // Weekdays are filtered, blank times fall back, audio stays local.
        val json = JSONObject(
            """{"enabled": false, "weekdays": [1, 9, 3, 3, "x", 0], "entry_time": " ", "exit_time": "",
               "entry_enabled": true, "entry_audio_uri": "content://server"}"""
        )
        // Trace: enabled comes from the JSON as false. Weekdays [1, 9, 3, 3, "x", 0] become {1,
        // 3}, because 9 and 0 are out of range, the second 3 collapses and "x" is skipped. The
        // blank times give 09:00 and 18:00 rather than the existing 07:00 and 15:00. The absent
        // exit_enabled keeps true, and the server's entry audio is ignored.
        assertEquals(
            AlarmConfig(false, setOf(1, 3), true, "09:00", true, "18:00", "content://a", "content://b"),
            AlarmConfig.fromJson(json, existing)
        )
        // An explicit empty array clears the days instead of keeping the existing {2, 4}, unlike
        // an absent field.
        assertEquals(emptySet<Int>(), AlarmConfig.fromJson(JSONObject("""{"weekdays": []}"""), existing).weekdays)
    }

    @Test
    fun serverJsonLeavesAudioOutAndSortsDays() {
        // The days are given out of order to show that toServerJson writes them in ascending
        // order.
        val json = existing.copy(weekdays = setOf(5, 1, 3)).toServerJson()
        // Comparing toString output also checks the key order and that neither audio key is
        // written.
        assertEquals(
            JSONObject("""{"enabled": true, "weekdays": [1, 3, 5], "entry_enabled": false, "entry_time": "07:00",
               "exit_enabled": true, "exit_time": "15:00"}""").toString(),
            json.toString()
        )
        // Reading server JSON with no existing config gives null audio URIs, so audio does not
        // round-trip through the server.
        assertEquals(existing.copy(weekdays = setOf(1, 3, 5), entryAudioUri = null, exitAudioUri = null), AlarmConfig.fromJson(json))
    }

    @Test
    fun prefsDefaultsRoundTripAndStoredRules() {
        val context = RuntimeEnvironment.getApplication()
        // With nothing stored, load gives the same values as the no-argument constructor.
        assertEquals(AlarmConfig(), AlarmPrefs.load(context))
        AlarmPrefs.save(context, existing)
        assertEquals(existing, AlarmPrefs.load(context))

        // Saving a null URI removes the key instead of storing an empty value, and load reads the
        // missing key back as null.
        AlarmPrefs.save(context, existing.copy(entryAudioUri = null))
        val prefs = context.getSharedPreferences("draritix_alarm_prefs", 0)
        assertFalse(prefs.contains("entry_audio_uri"))
        assertNull(AlarmPrefs.load(context).entryAudioUri)

        // Days are stored as strings, and unparsable or out-of-range ones are dropped on load, so
        // {1, x, 9, 7} becomes {1, 7}, which also shows that 7 is still accepted.
        prefs.edit().putStringSet("weekdays", setOf("1", "x", "9", "7")).commit()
        assertEquals(setOf(1, 7), AlarmPrefs.load(context).weekdays)
        // An empty stored set loads as no days at all.
        prefs.edit().putStringSet("weekdays", emptySet()).commit()
        assertEquals(emptySet<Int>(), AlarmPrefs.load(context).weekdays)
    }
}
