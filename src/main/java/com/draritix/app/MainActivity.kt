/*
 * Shows the app's web site in a WebView under a compose header whose button summarises the stored
 * alarm schedule and opens the alarm settings screen. onCreate handles a stop request, loads the
 * summary into compose state and builds the layout; the AndroidView factory creates the WebView
 * and stores it in webViewRef, which back handling and onNewIntent then use. Schedule changes
 * arrive two ways: page script calling AndroidAlarmBridge.syncSchedule with JSON, and a background
 * server fetch after every finished page load. Both paths save through AlarmPrefs, reschedule
 * through AlarmScheduler and then refresh the summary on the UI thread.
 */
package com.draritix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.draritix.app.alarm.AlarmScheduler
import com.draritix.app.alarm.AlarmService
import com.draritix.app.alarm.ServerSyncClient
import com.draritix.app.model.AlarmConfig
import com.draritix.app.model.AlarmPrefs
import com.draritix.app.ui.AlarmSettingsActivity
import com.draritix.app.ui.theme.DraritixTheme
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Set only inside createConfiguredWebView, so it stays null until compose runs the AndroidView
     * factory; until then back presses skip history and onNewIntent loads nothing.
     */
    private var webViewRef: WebView? = null
    /**
     * The scheme, host and port of this URL decide, through isAppUrl, which pages stay inside the
     * WebView and which alarm_url extras are accepted.
     */
    private val homeUrl = "https://timeclock.example"
    /**
     * Compose state: assigning it or alarmActiveState recomposes the header button, which is why
     * refreshSummaryText writes both and must run on the UI thread.
     */
    private var alarmSummaryText by mutableStateOf("Sen alarma")
    private var alarmActiveState by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any UI is built, so an intent with stop_alarm=true stops AlarmService even
        // on a cold start.
        handleAlarmStopExtra(intent)
        refreshSummaryText()

        // Back first walks the WebView's history. With no history left, the callback disables
        // itself before re-dispatching; otherwise onBackPressed would call this same callback
        // again instead of the default handling.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val webView = webViewRef
                if (webView != null && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // An alarm_url extra is used only when it shares homeUrl's scheme, host and port. A
        // missing extra or one pointing at another host falls back to homeUrl.
        val initialUrl = intent?.getStringExtra("alarm_url")?.takeIf { isAppUrl(it) } ?: homeUrl

        setContent {
            DraritixTheme {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF0C1322))
                        .safeDrawingPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF0C1322))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Timeclock App",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Settings are edited in another activity; the new values show up here
                        // because onResume re-reads them on return.
                        Button(
                            onClick = {
                                startActivity(Intent(this@MainActivity, AlarmSettingsActivity::class.java))
                            },
                            modifier = Modifier.height(38.dp),
                            shape = RoundedCornerShape(999.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (alarmActiveState) Color(0xFF064E3B) else Color(0xFF1E293B)
                            ),
                            border = BorderStroke(
                                1.dp,
                                if (alarmActiveState) Color(0xFF10B981) else Color(0xFF334155)
                            ),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            AlarmBellVectorIcon(
                                active = alarmActiveState,
                                color = if (alarmActiveState) Color(0xFFA7F3D0) else Color(0xFF94A3B8),
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = alarmSummaryText,
                                color = if (alarmActiveState) Color(0xFFECFDF5) else Color(0xFFE2E8F0),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }

                    // weight(1f) gives the WebView all height left below the header row.
                    AndroidView(
                        factory = { ctx -> createConfiguredWebView(ctx, initialUrl) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    )
                }
            }
        }
    }

    /**
     * Picks up changes saved while this activity was in the background, such as in
     * AlarmSettingsActivity.
     */
    override fun onResume() {
        super.onResume()
        refreshSummaryText()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the launch
        // intent.
        setIntent(intent)
        handleAlarmStopExtra(intent)
        // Unlike onCreate, a rejected or blank URL here leaves the current page as it is, and
        // nothing loads while webViewRef is still null.
        intent.getStringExtra("alarm_url")?.takeIf { it.isNotBlank() && isAppUrl(it) }?.let {
            webViewRef?.loadUrl(it)
        }
    }

    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val home = Uri.parse(homeUrl)
        return uri.scheme.equals(home.scheme, ignoreCase = true) &&
            uri.host.equals(home.host, ignoreCase = true) &&
            uri.port == home.port
    }

    /**
     * Does nothing for a null intent or one without stop_alarm set to true.
     */
    private fun handleAlarmStopExtra(intent: Intent?) {
        if (intent?.getBooleanExtra("stop_alarm", false) == true) {
            stopService(Intent(this, AlarmService::class.java))
        }
    }

    /**
     * Active needs the master switch plus at least one of entry or exit. With both on, entryTime
     * 08:00 and exitTime 17:00 give "08:00 · 17:00"; with only exit on, just "17:00".
     */
    private fun refreshSummaryText() {
        val config = AlarmPrefs.load(this)
        val active = config.enabled && (config.entryEnabled || config.exitEnabled)
        alarmActiveState = active
        alarmSummaryText = when {
            !active -> "Sen alarma"
            else -> listOf(
                if (config.entryEnabled) config.entryTime else null,
                if (config.exitEnabled) config.exitTime else null
            ).filterNotNull().joinToString(" · ")
        }
    }

    private fun createConfiguredWebView(ctx: Context, initialUrl: String): WebView {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // The WebView is published to webViewRef before the page loads, so back and new-intent
        // handling reach it as soon as the factory returns.
        return WebView(ctx).also { webView ->
            webViewRef = webView
            cookieManager.setAcceptThirdPartyCookies(webView, true)
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            // Page script sees the bridge as window.AndroidAlarmBridge. It is available to
            // whatever page this WebView loads, which is why shouldOverrideUrlLoading keeps other
            // hosts out.
            webView.addJavascriptInterface(AlarmJsBridge(), "AndroidAlarmBridge")

            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // With no request URL, returning false lets the WebView handle the load
                    // itself.
                    val url = request?.url ?: return false
                    if (isAppUrl(url.toString())) return false
                    // Other sites open in the browser, out of reach of the alarm bridge.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                    // Returning true cancels the load inside the WebView. runCatching swallows a
                    // failed startActivity, for example when no app handles the link, so the tap
                    // then does nothing.
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Persists the cookies now accessible, so the web session can outlive the
                    // process.
                    CookieManager.getInstance().flush()
                    // Fires on every finished page, including reloads and in-app navigation, and
                    // each call starts its own fetch thread.
                    syncScheduleFromServer()
                }
            }
            webView.loadUrl(initialUrl)
        }
    }

    /**
     * Runs on a plain thread because the fetch is blocking. A null config from the server ends the
     * thread with nothing saved or scheduled.
     */
    private fun syncScheduleFromServer() {
        Thread {
            val current = AlarmPrefs.load(this)
            val sync = ServerSyncClient.fetchScheduleAndStatus(current)
            val updated = sync.config ?: return@Thread
            // A change saved on the phone while the fetch ran wins over the server's values.
            if (AlarmPrefs.load(this) != current) return@Thread
            // Keep the locally chosen alarm sounds
            val preserved = updated.copy(
                entryAudioUri = current.entryAudioUri,
                exitAudioUri = current.exitAudioUri
            )
            // Save comes before scheduling, so scheduleAll works from what is now stored.
            AlarmPrefs.save(this, preserved)
            AlarmScheduler.scheduleAll(this, preserved)
            // Compose state may only be written on the UI thread, hence runOnUiThread.
            runOnUiThread { refreshSummaryText() }
        }.start()
    }

    /**
     * WebView calls JavascriptInterface methods on its own background thread, not the UI thread.
     * AlarmConfig.fromJson receives the current config, so values come from the JSON merged with
     * what is stored. Any exception, such as malformed JSON, is swallowed, and the page gets no
     * return value either way.
     */
    inner class AlarmJsBridge {
        @JavascriptInterface
        fun syncSchedule(scheduleJson: String) {
            try {
                val json = JSONObject(scheduleJson)
                val current = AlarmPrefs.load(this@MainActivity)
                val updated = AlarmConfig.fromJson(json, current)
                AlarmPrefs.save(this@MainActivity, updated)
                AlarmScheduler.scheduleAll(this@MainActivity, updated)
                runOnUiThread { refreshSummaryText() }
            } catch (_: Exception) {
            }
        }
    }
}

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
    // Every coordinate is a fraction of the canvas size, so the icon scales with the modifier's
    // size, here 18 dp.
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        // Stroke width tracks canvas width, e.g. a 100 px canvas gives a 10.5 px stroke.
        val stroke = width * 0.105f

        // Two cubics draw the dome from (0.25, 0.45) up to its top at (0.50, 0.14) and back down
        // to (0.75, 0.45). On a 100 px canvas the top sits at y = 14 px.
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
        // Round caps and joins soften the corners where the dome meets the flared sides and rim.
        drawPath(
            path = body,
            color = color,
            style = Stroke(
                width = stroke,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )

        // The clapper is a short separate stroke below the rim at 84% of the height, from x 41% to
        // 59%, or 41 to 59 px on a 100 px canvas.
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
