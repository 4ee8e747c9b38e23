/*
 * Wraps content in MaterialTheme with Material 3's stock dark or light colour scheme, chosen only
 * by darkTheme, which defaults to light; typography and shapes are left at their defaults.
 */
package com.draritix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Tema da app: o MaterialTheme claro, ou o escuro para a pantalla da alarma. */
@Composable
fun DraritixTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
