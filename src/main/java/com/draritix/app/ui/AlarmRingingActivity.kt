/*
 * Shows the alarm screen over the lock screen, wakes the display and passes each of the user's
 * three choices on to the alarm service and scheduler. Every action first stops AlarmService, so
 * the ringing ends before anything else happens. Punching opens MainActivity with the alarm kind.
 * Snoozing reschedules the same kind five minutes later. Dismissing just closes the screen.
 */
package com.draritix.app.ui

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.draritix.app.MainActivity
import com.draritix.app.alarm.AlarmScheduler
import com.draritix.app.alarm.AlarmService
import com.draritix.app.ui.theme.DraritixTheme

/**
 * Pantalla de alarma que se muestra por encima del bloqueo, con las acciones
 * de fichar, posponer 5 min y descartar.
 */
class AlarmRingingActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 27 the activity methods replace the deprecated window flags. Both branches let
        // the screen show above the keyguard and turn the display on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keeps the display on while this screen is visible, on every API level.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A missing intent or extra falls back to "entry", so the screen, the punch URL and the
        // snooze always have a kind.
        val kind = intent?.getStringExtra("alarm_kind") ?: "entry"

        setContent {
            DraritixTheme(true) {
                AlarmRingingScreen(
                    kind = kind,
                    onPunch = {
                        stopService(Intent(this, AlarmService::class.java))
                        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
                        val openMain = {
                            val main = Intent(this, MainActivity::class.java).apply {
                                // CLEAR_TOP reuses an existing MainActivity in the task and closes
                                // the activities above it. NEW_TASK lets it start as its own task
                                // when needed.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                putExtra("alarm_url", "https://timeclock.example/?alarm=$kind")
                            }
                            startActivity(main)
                            finish()
                        }
                        // Open the main screen whatever the outcome of unlocking
                        if (km.isKeyguardLocked) {
                            // Starting MainActivity waits until the system reports how the unlock
                            // prompt ended, so it is not launched while the prompt is still up.
                            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                                override fun onDismissSucceeded() { openMain() }
                                override fun onDismissCancelled() { openMain() }
                                override fun onDismissError() { openMain() }
                            })
                        } else {
                            // With no lock, the main screen opens at once.
                            openMain()
                        }
                    },
                    onSnooze = {
                        stopService(Intent(this, AlarmService::class.java))
                        AlarmScheduler.scheduleSnooze(this, kind, 5)
                        finish()
                    },
                    onDismiss = {
                        stopService(Intent(this, AlarmService::class.java))
                        finish()
                    },
                )
            }
        }
    }
}
