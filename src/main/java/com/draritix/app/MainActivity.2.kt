package com.draritix.app

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Draws an outlined bell scaled to the canvas size, plus a filled status dot that is green when
 * active and slate when not.
 */
@Composable
private fun AlarmBellVectorIcon(
    active: Boolean,
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        // Stroke width tracks canvas width, e.g. a 100 px canvas gives a 10.5 px stroke.
        val stroke = width * 0.105f

        val body = Path().apply {
            moveTo(width * 0.25f, height * 0.45f)
            cubicTo(
                width * 0.25f,
                height * 0.23f,
                width * 0.37f,
                height * 0.14f,
                width * 0.50f,
                height * 0.14f
            )
            cubicTo(
                width * 0.63f,
                height * 0.14f,
                width * 0.75f,
                height * 0.23f,
                width * 0.75f,
                height * 0.45f
            )
            // Flares out from the dome's ends to the rim; close() joins the rim's left end back to
            // the start.
            lineTo(width * 0.78f, height * 0.66f)
            lineTo(width * 0.85f, height * 0.74f)
            lineTo(width * 0.15f, height * 0.74f)
            lineTo(width * 0.22f, height * 0.66f)
            close()
        }
        drawPath(
            path = body,
            color = color,
            style = Stroke(
                width = stroke,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )

        drawLine(
            color = color,
            start = Offset(width * 0.41f, height * 0.84f),
            end = Offset(width * 0.59f, height * 0.84f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )

        // The dot is filled rather than stroked and sits top right, over the bell outline.
        drawCircle(
            color = Color(if (active) 0xFF22C55E else 0xFF64748B),
            radius = width * 0.15f,
            center = Offset(width * 0.82f, height * 0.20f)
        )
    }
}
