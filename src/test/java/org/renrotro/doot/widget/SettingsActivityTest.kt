/*
 * Walks through the widget's configure step as a user would, opening SettingsActivity for widget
 * 42 with stale settings stored. It runs the connection test three times: with a wrong token, with
 * a URL that has no scheme, and then with the right values. After Save it checks the activity's
 * result, the stored values, the refresh that follows and the periodic work left scheduled.
 */
package org.renrotro.doot.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import androidx.work.WorkManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrotro.doot.widget.WidgetHost.at
import org.renrotro.doot.widget.data.Keys
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    // Started before each test and shut down after it.
    @get:Rule
    val server = MockWebServer()

    @Before
    fun setUp() {
        WidgetHost.startWorkManager()
        // Answers every path the same way; only the bearer token decides between a 401 and two
        // items.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.getHeader("Authorization") != "Bearer secret") MockResponse().setResponseCode(401)
                else MockResponse().setBody("""{"now":"${at(12)}","items":[
                    {"id":"t1","title":"Write report","source":"todoist","type":"task"},
                    {"id":"t2","title":"Buy milk","source":"gtasks","type":"task"}]}""")
        }
    }

    @Test
    fun configureStepTestsTheConnectionThenSavesAndRefreshes() {
        val url = server.url("").toString().trimEnd('/')
        WidgetHost.store {
            // The old URL points at the same server under /old, so the first test reaches the
            // dispatcher and the stale token earns a 401.
            it[Keys.SERVER_URL] = "$url/old"
            it[Keys.TOKEN] = "stale"
        }
        val settings = WidgetHost.openSettings(widgetId = 42)
        // The token shows as five bullets, one for each character of "stale", because its field is
        // masked.
        assertEquals(listOf("$url/old", "•••••"), WidgetHost.fields(settings))

        WidgetHost.press(settings, "Test connection")
        WidgetHost.waitFor("the failed test") { "HTTP 401" in WidgetHost.texts(settings) }
        WidgetHost.type(settings, field = 0, text = "example.com")
        WidgetHost.press(settings, "Test connection")
        // Passes if any shown text mentions the missing scheme, whatever else the message says.
        WidgetHost.waitFor("a URL without a scheme") { WidgetHost.texts(settings).any { "no scheme" in it } }
        WidgetHost.type(settings, field = 0, text = url)
        WidgetHost.type(settings, field = 1, text = "secret")
        WidgetHost.press(settings, "Test connection")
        // Two items is the dispatcher's reply to the right token.
        WidgetHost.waitFor("the connection test") { "✓ Connected (2 items)" in WidgetHost.texts(settings) }

        WidgetHost.press(settings, "Save")

        WidgetHost.waitFor("the settings to close") { settings.isFinishing }
        // A configure activity returns RESULT_OK with the widget's id so that the launcher keeps
        // the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertEquals(42, shadowOf(settings).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(url, WidgetHost.stored()[Keys.SERVER_URL])
        assertEquals("secret", WidgetHost.stored()[Keys.TOKEN])
        // Saving also queues a refresh, which stores the dispatcher's items.
        WidgetHost.waitFor("the refresh") { WidgetHost.stored()[Keys.ITEMS_JSON]?.contains("Buy milk") == true }
        val periodic = WorkManager.getInstance(WidgetHost.context).getWorkInfosForUniqueWork("doot_widget_refresh").get()
        // The periodic refresh is scheduled too and is still live.
        assertFalse(periodic.single().state.isFinished)
    }
}
