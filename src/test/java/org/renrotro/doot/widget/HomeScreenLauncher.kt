package org.renrotro.doot.widget

import android.appwidget.AppWidgetManager
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: start.sh runs it to start the app under Robolectric against the stub server. It
 * plays the home screen (places the widget, opens its configure step, enters the server's URL and
 * token and presses Save), lets WorkManager run and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenLauncher {
    @Test
    fun start() {
        // Robolectric starts no content provider by itself: start the one that initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        WidgetHost.broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        val id = WidgetHost.place()
        val settings = WidgetHost.openSettings(id)
        WidgetHost.type(settings, field = 0, text = System.getProperty("doot.url"))
        WidgetHost.type(settings, field = 1, text = System.getProperty("doot.token"))
        WidgetHost.press(settings, "Save")

        WidgetHost.waitFor("the widget to show the server's items", seconds = 60) { "TODAY" in WidgetHost.texts(id) }
        println("The widget shows:\n" + WidgetHost.texts(id).joinToString("\n") { "  $it" })
    }
}
