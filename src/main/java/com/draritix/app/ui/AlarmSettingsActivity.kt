/*
 * Shows and edits the alarm configuration in a Compose settings screen, and keeps it on the
 * device, in the alarm schedule and on the server. onCreate loads the stored AlarmConfig into
 * observable state and renders AlarmSettingsScreen. It also starts a background fetch that merges
 * server values in, unless the user has already edited. AlarmSettingsScreen and AlarmSlotCard hold
 * no state of their own: every change flows back as a new AlarmConfig or as a kind string
 * ("entry"/"exit") to the activity's callbacks. Edits stay in memory until saveAndSync, a preview
 * or an audio pick writes them through AlarmPrefs.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

    /**
     * Compose-observable state: any assignment recomposes the screen. It is the single in-memory
     * copy of the settings that every callback reads and replaces through copy().
     */
    private var configState by mutableStateOf(AlarmConfig())
    /**
     * Permission flags that drive the warning banner. They start true, so no banner is shown until
     * refreshPermissionFlags has run in onCreate.
     */
    private var exactAllowed by mutableStateOf(true)
    private var notifAllowed by mutableStateOf(true)
    private var fullScreenAllowed by mutableStateOf(true)

    /**
     * Records which slot the audio picker was opened for, so the result callback can route the
     * URI. Any value other than "exit" is treated as the entry slot.
     */
    private var pendingAudioKind: String = "entry"

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED. A null uri means the picker was cancelled, and nothing
     * changes.
     */
    private val pickAudioLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Takes the persistable read grant so the document URI can still be opened after the
            // process restarts. If the grant is refused, the exception is swallowed and the URI is
            // still stored.
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) { }
            configState = if (pendingAudioKind == "exit") {
                configState.copy(exitAudioUri = uri.toString())
            } else {
                configState.copy(entryAudioUri = uri.toString())
            }
            // The pick is persisted at once, unlike toggles and time changes, which wait for Save.
            AlarmPrefs.save(this, configState)
        }
    }

    /**
     * The boolean result is written straight into notifAllowed, which hides the banner button when
     * permission is granted.
     */
    private val requestNotifLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        notifAllowed = it
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored settings must be loaded before the sync thread snapshots configState and before
        // setContent first composes.
        configState = AlarmPrefs.load(this)
        refreshPermissionFlags()

        // Baixar a configuración do servidor en segundo plano e fusionala coa local:
        // os audios escollidos no teléfono consérvanse.
        val loaded = configState
        // The thread's order matters: fetch, check that nothing changed, merge, then save and
        // reschedule, and only then publish to the UI thread. If the response has no config, the
        // thread exits without touching anything.
        Thread {
            val sync = ServerSyncClient.fetchScheduleAndStatus(configState)
            val remote = sync.config ?: return@Thread
            // Edits or a save made while the fetch ran win; the server's values are then not applied.
            if (configState != loaded) return@Thread
            // Only the audio URIs come from the local copy; every other field, times and weekdays
            // included, is taken from the server.
            val merged = remote.copy(
                entryAudioUri = configState.entryAudioUri,
                exitAudioUri = configState.exitAudioUri
            )
            // Persisting and rescheduling happen on the background thread, before the UI sees the
            // merged values.
            AlarmPrefs.save(this, merged)
            AlarmScheduler.scheduleAll(this, merged)
            // Compose state is written on the UI thread.
            runOnUiThread { configState = merged }
        }.start()

        // Callbacks passed to the screen close over the activity. onConfigChange and onClearAudio
        // only replace configState in memory. onPickTone sets pendingAudioKind before launching
        // the picker so the result lands in the right slot.
        setContent {
            DraritixTheme {
                AlarmSettingsScreen(
                    config = configState,
                    exactAllowed = exactAllowed,
                    notifAllowed = notifAllowed,
                    fullScreenAllowed = fullScreenAllowed,
                    onConfigChange = { configState = it },
                    onTimeClick = ::openTimePicker,
                    onPickTone = { kind ->
                        pendingAudioKind = kind
                        pickAudioLauncher.launch(arrayOf("audio/*"))
                    },
                    onClearAudio = { kind ->
                        configState = if (kind == "exit") configState.copy(exitAudioUri = null)
                                      else configState.copy(entryAudioUri = null)
                    },
                    onPreview = { kind ->
                        AlarmPrefs.save(this, configState)
                        val intent = Intent(this, AlarmService::class.java).apply {
                            // The kind passed here is the "entry" or "exit" string bound in
                            // AlarmSlotCard. The config is saved just before, so the stored prefs
                            // match the screen when the service starts.
                            action = "com.draritix.app.START_ALARM"
                            putExtra("alarm_kind", kind)
                        }
                        ContextCompat.startForegroundService(this, intent)
                    },
                    onRequestExact = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Opens the system page for this package only; on versions below S the
                            // button does nothing.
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
                            // The runtime request exists only from API 33; on older versions the
                            // flag is already true, so the button is not shown.
                            requestNotifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    },
                    onRequestFullScreen = {
                        // Android 14: permiso para usar intents a pantalla completa.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // After returning from this settings page, onResume re-reads
                            // canUseFullScreenIntent.
                            startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        }
                    },
                    onSave = { saveAndSync() },
                    onBack = { finish() }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checks permissions each time the user comes back, for example from the system
        // settings pages opened by the banner buttons.
        refreshPermissionFlags()
    }

    private fun refreshPermissionFlags() {
        exactAllowed = AlarmScheduler.canScheduleExact(this)
        // Below API 33 notification permission needs no runtime grant, so it counts as allowed.
        notifAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        // Before API 34 there is no full-screen-intent check, so it is reported as allowed.
        fullScreenAllowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
        } else true
    }

    /**
     * Seeds the dialog from the stored "HH:mm" string, falling back per field. For example,
     * "08:30" gives 8 and 30, while a malformed "abc" yields 9 (entry) or 18 (exit) and minute 0.
     */
    private fun openTimePicker(kind: String) {
        val currentTime = if (kind == "exit") configState.exitTime else configState.entryTime
        val parts = currentTime.split(":")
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

    /**
     * Saving and rescheduling run synchronously on the UI thread, so they finish even if the push
     * fails. Only the network push runs in the background.
     */
    private fun saveAndSync() {
        // Gárdao no dispositivo, reprograma as alarmas e sincronízao co servidor.
        AlarmPrefs.save(this, configState)
        AlarmScheduler.scheduleAll(this, configState)
        Thread {
            val ok = ServerSyncClient.pushSchedule(configState)
            // The toast wording depends on whether the push succeeded. The activity finishes in
            // both cases, but only after the push returns.
            runOnUiThread {
                Toast.makeText(
                    this,
                    if (ok) "Alarma gardada e sincronizada co servidor"
                    else "Alarma gardada no teléfono (sen sesión web activa)",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }.start()
    }
}

/**
 * Stateless screen: every value comes in through parameters, and every change leaves through
 * callbacks. Parameters are passed by name, so their order differs harmlessly from the call site.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun AlarmSettingsScreen(
    config: AlarmConfig,
    notifAllowed: Boolean,
    exactAllowed: Boolean,
    fullScreenAllowed: Boolean,
    onConfigChange: (AlarmConfig) -> Unit,
    onTimeClick: (String) -> Unit,
    onPickTone: (String) -> Unit,
    onClearAudio: (String) -> Unit,
    onPreview: (String) -> Unit,
    onRequestNotif: () -> Unit,
    onRequestExact: () -> Unit,
    onRequestFullScreen: () -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Alarmas") },
                navigationIcon = { OutlinedButton(onClick = onBack, modifier = Modifier.padding(start = 8.dp)) { Text("Voltar") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The banner appears while any of the three flags is false, and each button appears
            // only for its own missing permission. The labels keep fixed numbers, so with only
            // exact alarms missing the single button reads "2.".
            if (!notifAllowed || !exactAllowed || !fullScreenAllowed) {
                Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF3C7))) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Permisos recomendados para soar co ecrán apagado", color = Color(0xFF78350F), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        if (!notifAllowed) Button(onClick = onRequestNotif) { Text("1. Permitir notificacións") }
                        if (!exactAllowed) Button(onClick = onRequestExact) { Text("2. Permitir alarmas exactas e estritas") }
                        if (!fullScreenAllowed) Button(onClick = onRequestFullScreen) { Text("3. Incorporar na lista branca de batería") }
                    }
                }
            }
            // Background, icon circle and title colour switch together on config.enabled.
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = if (config.enabled) Color(0xFFECFDF5) else Color(0xFFF1F5F9))
            ) {
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(46.dp).clip(CircleShape).background(if (config.enabled) Color(0xFF059669) else Color(0xFF64748B)), contentAlignment = Alignment.Center) {
                        // Alarm clock icon: dial, two hands and two bells
                        Canvas(modifier = Modifier.size(24.dp)) {
                            // All coordinates are fractions of the 24dp canvas. The stroke is 11%
                            // of the width (about 2.6dp). The dial is centred at 54% height with a
                            // radius of 34%, so its top sits near 20% height, below the bells
                            // drawn at 12–22%.
                            val sw = size.width * 0.11f
                            drawCircle(color = Color.White, radius = size.width * 0.34f, center = Offset(size.width * 0.5f, size.height * 0.54f), style = Stroke(width = sw))
                            drawLine(color = Color.White, start = Offset(size.width * 0.5f, size.height * 0.54f), end = Offset(size.width * 0.5f, size.height * 0.34f), strokeWidth = sw, cap = StrokeCap.Round)
                            drawLine(color = Color.White, start = Offset(size.width * 0.5f, size.height * 0.54f), end = Offset(size.width * 0.64f, size.height * 0.61f), strokeWidth = sw, cap = StrokeCap.Round)
                            drawLine(color = Color.White, start = Offset(size.width * 0.18f, size.height * 0.22f), end = Offset(size.width * 0.30f, size.height * 0.12f), strokeWidth = sw, cap = StrokeCap.Round)
                            drawLine(color = Color.White, start = Offset(size.width * 0.82f, size.height * 0.22f), end = Offset(size.width * 0.70f, size.height * 0.12f), strokeWidth = sw, cap = StrokeCap.Round)
                        }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(if (config.enabled) "Alarma programada activa" else "Alarma desactivada", color = if (config.enabled) Color(0xFF065F46) else Color(0xFF1E293B), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // Day numbers map 1 = Lun through 7 = Dom; the list keeps that order
                        // regardless of how weekdays is stored. For example, weekdays {5, 1} shows
                        // "Lun, Ven", and an empty set shows "Ningún día".
                        val days = listOf(1 to "Lun", 2 to "Mar", 3 to "Mér", 4 to "Xov", 5 to "Ven", 6 to "Sáb", 7 to "Dom")
                            .filter { config.weekdays.contains(it.first) }
                            .joinToString(", ") { it.second }
                        Text("Días: ${if (days.isBlank()) "Ningún día" else days} · E ${config.entryTime} · S ${config.exitTime}", color = Color(0xFF475569), style = MaterialTheme.typography.bodySmall)
                        Text("Soa mesmo co ecrán apagado, salvo se xa picaches ou tes ausencia.", color = Color(0xFF64748B), style = MaterialTheme.typography.bodySmall)
                    }
                    // Toggling only changes the in-memory config; it is stored and rescheduled on
                    // Save.
                    Switch(checked = config.enabled, onCheckedChange = { onConfigChange(config.copy(enabled = it)) })
                }
            }
            Card(shape = RoundedCornerShape(12.dp)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Días da semana", fontWeight = FontWeight.Bold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip toggles its day number: it removes the day if it is present
                        // and adds it if it is absent, so a day is never added twice.
                        listOf(1 to "Lun", 2 to "Mar", 3 to "Mér", 4 to "Xov", 5 to "Ven", 6 to "Sáb", 7 to "Dom").forEach { (day, label) ->
                            val selected = config.weekdays.contains(day)
                            FilterChip(
                                selected = selected,
                                onClick = {
                                    onConfigChange(config.copy(weekdays = if (selected) config.weekdays - day else config.weekdays + day))
                                },
                                label = { Text(label) }
                            )
                        }
                    }
                }
            }
            // A blank URI string counts as no custom audio, the same as null. Each callback is
            // pre-bound to the slot's kind string.
            AlarmSlotCard(
                title = "Alarma de Entrada",
                enabled = config.entryEnabled,
                time = config.entryTime,
                hasAudio = !config.entryAudioUri.isNullOrBlank(),
                onEnabledChange = { onConfigChange(config.copy(entryEnabled = it)) },
                onTimeClick = { onTimeClick("entry") },
                onPickTone = { onPickTone("entry") },
                onClearAudio = { onClearAudio("entry") },
                onPreview = { onPreview("entry") }
            )
            AlarmSlotCard(
                title = "Alarma de Saída",
                enabled = config.exitEnabled,
                time = config.exitTime,
                hasAudio = !config.exitAudioUri.isNullOrBlank(),
                onEnabledChange = { onConfigChange(config.copy(exitEnabled = it)) },
                onTimeClick = { onTimeClick("exit") },
                onPickTone = { onPickTone("exit") },
                onClearAudio = { onClearAudio("exit") },
                onPreview = { onPreview("exit") }
            )
            // This is the only control that calls saveAndSync, which also closes the screen once
            // the push returns.
            Button(onClick = onSave, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F172A))) { Text("Gardar horarios e sons") }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * One card per alarm slot. It knows nothing about which slot it shows, because the caller binds
 * "entry" or "exit" into each callback.
 */
@Composable
private fun AlarmSlotCard(
    title: String,
    enabled: Boolean,
    time: String,
    hasAudio: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onTimeClick: () -> Unit,
    onPickTone: () -> Unit,
    onClearAudio: () -> Unit,
    onPreview: () -> Unit
) {
    Card(shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Switch(checked = enabled, onCheckedChange = onEnabledChange)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = onTimeClick, modifier = Modifier.height(48.dp)) {
                    Text("Hora: $time", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }
                OutlinedButton(onClick = onPreview, modifier = Modifier.height(48.dp)) { Text("Escoitar") }
            }
            // The label only reflects whether a URI is set; it does not check that the file can
            // still be opened.
            Text(
                if (hasAudio) "Audio: ficheiro de voz personalizado seleccionado" else "Audio: ton + voz integrada en galego/portugués",
                color = Color(0xFF475569),
                style = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onPickTone) { Text("Escoller ton") }
                // Clear is offered only when a custom audio is set, and clearing changes memory
                // only until the next save.
                if (hasAudio) OutlinedButton(onClick = onClearAudio) { Text("Borrar audio") }
            }
        }
    }
}
