package com.draritix.app.ui

import android.Manifest
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.draritix.app.alarm.AlarmScheduler
import com.draritix.app.alarm.AlarmService
import com.draritix.app.alarm.ServerSyncClient
import com.draritix.app.model.AlarmConfig
import com.draritix.app.model.AlarmPrefs
import com.draritix.app.ui.theme.DraritixTheme
import java.util.Locale

/**
 * Pantalla de axustes da alarma: horas de entrada e saída, audios propios,
 * proba da alarma e permisos (alarmas exactas, notificacións, pantalla completa).
 */
class AlarmSettingsActivity : ComponentActivity() {

    private var configState by mutableStateOf(AlarmConfig())
    /**
     * These stay true until refreshPermissionFlags runs in onCreate.
     */
    private var exactAllowed by mutableStateOf(true)
    private var notifAllowed by mutableStateOf(true)
    private var fullScreenAllowed by mutableStateOf(true)

    /**
     * This is set just before the picker opens. Any value other than "exit" stores the pick as the
     * entry audio.
     */
    private var pendingAudioKind: String = "entry"

    private val pickAudioLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            try {
                // Persisting the read grant keeps the chosen audio URI readable after a restart.
                // If it fails, the URI is still saved.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) { }
            configState = if (pendingAudioKind == "exit") {
                configState.copy(exitAudioUri = uri.toString())
            } else {
                configState.copy(entryAudioUri = uri.toString())
            }
            AlarmPrefs.save(this, configState)
        }
    }

    private val requestNotifLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        notifAllowed = it
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configState = AlarmPrefs.load(this)
        refreshPermissionFlags()

        // Baixar a configuración do servidor en segundo plano e fusionala coa local:
        // os audios escollidos no teléfono consérvanse.
        Thread {
            // This runs off the main thread because it waits on the network.
            val sync = ServerSyncClient.fetchScheduleAndStatus(configState)
            val remote = sync.config ?: return@Thread
            // Server values win, except the audio URIs, which exist only on this phone. A null
            // config leaves everything unchanged.
            val merged = remote.copy(
                entryAudioUri = configState.entryAudioUri,
                exitAudioUri = configState.exitAudioUri
            )
            AlarmPrefs.save(this, merged)
            AlarmScheduler.scheduleAll(this, merged)
            // Compose state is written on the UI thread. Any edits made while the fetch ran are
            // replaced by the merged config.
            runOnUiThread { configState = merged }
        }.start()

        setContent {
            DraritixTheme {
                // Time, removal and onChange edits only touch state and are persisted on save.
                // Picking an audio file saves at once.
                AlarmSettingsScreen(
                    config = configState,
                    exactAllowed = exactAllowed,
                    notifAllowed = notifAllowed,
                    fullScreenAllowed = fullScreenAllowed,
                    onChange = { configState = it },
                    onPickTime = ::openTimePicker,
                    onSelectAudio = { kind ->
                        pendingAudioKind = kind
                        pickAudioLauncher.launch(arrayOf("audio/*"))
                    },
                    onRemoveAudio = { kind ->
                        configState = if (kind == "exit") configState.copy(exitAudioUri = null)
                                      else configState.copy(entryAudioUri = null)
                    },
                    onPreviewAlarm = { kind ->
                        AlarmPrefs.save(this, configState)
                        val intent = Intent(this, AlarmService::class.java).apply {
                            action = "com.draritix.app.START_ALARM"
                            putExtra("alarm_kind", kind)
                        }
                        ContextCompat.startForegroundService(this, intent)
                    },
                    onRequestExact = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        }
                    },
                    onRequestNotif = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestNotifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    },
                    onRequestFullScreen = {
                        // Android 14: permiso para usar intents a pantalla completa.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        }
                    },
                    onSave = { saveAndSync() },
                    onClose = { finish() }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so the flags reflect changes made in the system settings screens.
        refreshPermissionFlags()
    }

    private fun refreshPermissionFlags() {
        exactAllowed = AlarmScheduler.canScheduleExact(this)
        // Before Android 13 there is no runtime notification permission, so it counts as granted.
        notifAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        fullScreenAllowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
        } else true
    }

    private fun openTimePicker(kind: String) {
        val currentTime = if (kind == "exit") configState.exitTime else configState.entryTime
        val parts = currentTime.split(":")
        // Expects "HH:mm". "07:30" gives 7 and 30. An unreadable hour falls back to 9 for entry or
        // 18 for exit, and an unreadable minute to 0.
        val initialH = parts.getOrNull(0)?.toIntOrNull() ?: if (kind == "exit") 18 else 9
        val initialM = parts.getOrNull(1)?.toIntOrNull() ?: 0

        TimePickerDialog(
            this,
            { _, h, m ->
                val v = String.format(Locale.US, "%02d:%02d", h, m)
                configState = if (kind == "exit") configState.copy(exitTime = v)
                              else configState.copy(entryTime = v)
            },
            initialH, initialM, true
        ).show()
    }

    private fun saveAndSync() {
        // Gárdao no dispositivo, reprograma as alarmas e sincronízao co servidor.
        AlarmPrefs.save(this, configState)
        // Saving and rescheduling happen before the network push, so local alarms still apply when
        // the push fails.
        AlarmScheduler.scheduleAll(this, configState)
        Thread {
            val ok = ServerSyncClient.pushSchedule(configState)
            runOnUiThread {
                Toast.makeText(
                    this,
                    if (ok) "Alarma gardada e sincronizada co servidor"
                    else "Alarma gardada no teléfono (sen sesión web activa)",
                    Toast.LENGTH_SHORT
                ).show()
                // The screen closes whether or not the push succeeded.
                finish()
            }
        }.start()
    }
}
