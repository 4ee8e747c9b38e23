/*
 * Draws the content of a ringing alarm on a fixed dark background. A title and a prompt name the
 * slot, followed by a filled button to punch and two outlined buttons to snooze or dismiss, all
 * centred vertically. The screen keeps no state and only forwards each tap to the matching
 * callback. The snooze length and the effect of dismissing are therefore decided by whoever passes
 * the callbacks.
 */
package com.draritix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless screen of a ringing alarm: says which alarm it is ("exit" is the exit alarm, anything
 * else the entry one) and hands each of the three actions to the activity.
 */
@Composable
fun AlarmRingingScreen(
    kind: String,
    onPunch: () -> Unit,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only the exact string "exit" selects the exit slot, and the same word feeds both texts:
    // "exit" gives "Alarma de Saída" and "É hora de picar a saída".
    val slot = if (kind == "exit") "Saída" else "Entrada"
    // spacedBy with CenterVertically puts 16 dp between the children and centres the whole group
    // when it is shorter than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0C1322))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Alarma de $slot", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("É hora de picar a ${slot.lowercase()}", color = Color(0xFFCBD5E1), fontSize = 16.sp)
        // The punch button is filled and 56 dp tall, against 48 dp for the two outlined buttons,
        // so the main action stands out.
        Button(
            onClick = onPunch,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669))
        ) { Text("Picar agora", fontWeight = FontWeight.Bold) }
        OutlinedButton(onClick = onSnooze, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text("Adiar 5 min", color = Color(0xFFE2E8F0))
        }
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text("Descartar", color = Color(0xFFE2E8F0))
        }
    }
}
