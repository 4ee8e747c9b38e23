/*
 * Stores the alarm settings in one private SharedPreferences file and rebuilds them as an
 * AlarmConfig. save writes every field under the keys below, and load reads them back with
 * defaults. Weekdays are stored as strings and read back as ints, so any change to a key or format
 * must be made in both methods.
 */
package com.draritix.app.model

import android.content.Context

/** Persistencia simple de la configuración de las alarmas (SharedPreferences). */
object AlarmPrefs {

    /**
     * The file name and keys are shared by load and save; renaming one makes earlier stored values
     * unreachable, and load then falls back to its defaults.
     */
    private const val PREFS_NAME = "draritix_alarm_prefs"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_WEEKDAYS = "weekdays"
    private const val KEY_ENTRY_ENABLED = "entry_enabled"
    private const val KEY_ENTRY_TIME = "entry_time"
    private const val KEY_EXIT_ENABLED = "exit_enabled"
    private const val KEY_EXIT_TIME = "exit_time"
    private const val KEY_ENTRY_AUDIO_URI = "entry_audio_uri"
    private const val KEY_EXIT_AUDIO_URI = "exit_audio_uri"

    /**
     * With nothing stored, load gives a disabled alarm for days 1 to 5, with entry at 09:00 and
     * exit at 18:00, both enabled. Weekday strings that don't parse or fall outside 1..7 are
     * dropped, so {"2","x","9"} becomes {2}.
     */
    fun load(context: Context): AlarmConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return AlarmConfig(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            weekdays = (prefs.getStringSet(KEY_WEEKDAYS, setOf("1", "2", "3", "4", "5")) ?: emptySet())
                .mapNotNull { it.toIntOrNull() }
                .filter { it in 1..7 }
                .toSet(),
            entryEnabled = prefs.getBoolean(KEY_ENTRY_ENABLED, true),
            entryTime = prefs.getString(KEY_ENTRY_TIME, "09:00") ?: "09:00",
            exitEnabled = prefs.getBoolean(KEY_EXIT_ENABLED, true),
            exitTime = prefs.getString(KEY_EXIT_TIME, "18:00") ?: "18:00",
            entryAudioUri = prefs.getString(KEY_ENTRY_AUDIO_URI, null),
            exitAudioUri = prefs.getString(KEY_EXIT_AUDIO_URI, null),
        )
    }

    /**
     * apply commits asynchronously. putString with a null audio URI removes that key, so load
     * returns null for it again.
     */
    fun save(context: Context, config: AlarmConfig) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, config.enabled)
            .putStringSet(KEY_WEEKDAYS, config.weekdays.map { it.toString() }.toSet())
            .putBoolean(KEY_ENTRY_ENABLED, config.entryEnabled)
            .putString(KEY_ENTRY_TIME, config.entryTime)
            .putBoolean(KEY_EXIT_ENABLED, config.exitEnabled)
            .putString(KEY_EXIT_TIME, config.exitTime)
            .putString(KEY_ENTRY_AUDIO_URI, config.entryAudioUri)
            .putString(KEY_EXIT_AUDIO_URI, config.exitAudioUri)
            .apply()
    }
}
