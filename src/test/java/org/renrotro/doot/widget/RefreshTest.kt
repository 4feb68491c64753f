/*
 * Drives RefreshWorker through WorkManager's synchronous test executor against MockWebServer. A
 * one-off refresh should store the server's items and redraw a placed widget. A server error
 * should leave the cache as it was and mark the work failed. The enabled and disabled broadcasts
 * should start and cancel the unique periodic refresh.
 */
package org.renrotro.doot.widget

import android.appwidget.AppWidgetManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrotro.doot.widget.WidgetHost.at
import org.renrotro.doot.widget.WidgetHost.texts
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.work.RefreshWorker
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    // Started before each test and shut down after it.
    @get:Rule
    val server = MockWebServer()

    @Before
    fun setUp() = WidgetHost.startWorkManager()

    private val workManager get() = WorkManager.getInstance(WidgetHost.context)

    /**
     * Tagged by the worker's class name, so this lists one-off and periodic refreshes alike.
     */
    private fun refreshes() = workManager.getWorkInfosByTag(RefreshWorker::class.java.name).get()

    @Test
    fun runOnceStoresTheServersItemsAndRedrawsThePlacedWidget() {
        // Clears what earlier tests stored, so the update that place() sends finds no URL and its
        // refresh fetches nothing.
        WidgetHost.store { }
        val id = WidgetHost.place()
        server.enqueue(MockResponse().setBody("""{"now":"${at(12, 30)}","items":[
            {"id":"e1","title":"Lunch","source":"calendar","type":"event","start":"${at(13)}","end":"${at(14)}"},
            {"id":"t1","title":"Call the bank","source":"todoist","type":"task"}]}"""))
        // The URL is saved only after placing, so the items can reach the widget only through the
        // runOnce below.
        WidgetHost.store {
            it[Keys.SERVER_URL] = server.url("").toString().trimEnd('/')
            it[Keys.TOKEN] = "secret"
        }

        RefreshWorker.runOnce(WidgetHost.context)

        WidgetHost.waitFor("the fetched items") { "Lunch" in texts(id) }
        // At 12:30 Lunch sits in its 1p row, and the task comes after 2p, once Lunch has ended at
        // 14:00.
        assertEquals(listOf("11a", "12p", "1p", "Lunch", "2p", "TODAY", "Call the bank", "3p"), texts(id))
        val request = server.takeRequest()
        assertEquals("/api/widget", request.path)
        assertEquals("Bearer secret", request.getHeader("Authorization"))
        // The server's now is stored along with its items.
        assertEquals(at(12, 30), WidgetHost.stored()[Keys.NOW])
    }

    @Test
    fun failedFetchKeepsTheCachedItems() {
        // A 500 makes fetchAndPersist report failure, so doWork returns failure without redrawing.
        server.enqueue(MockResponse().setResponseCode(500))
        WidgetHost.store {
            it[Keys.SERVER_URL] = server.url("").toString().trimEnd('/')
            it[Keys.ITEMS_JSON] = "[]"
        }

        RefreshWorker.runOnce(WidgetHost.context)

        // Waits for the FAILED state, so the assertion below runs only after the attempt has
        // finished.
        WidgetHost.waitFor("the failed refresh") { refreshes().any { it.state == WorkInfo.State.FAILED } }
        assertEquals("[]", WidgetHost.stored()[Keys.ITEMS_JSON])
    }

    @Test
    fun placingTheWidgetSchedulesTheRefreshAndRemovingItCancelsIt() {
        WidgetHost.store { }
        // The unique name that RefreshWorker.schedule enqueues under.
        fun periodic() = workManager.getWorkInfosForUniqueWork("doot_widget_refresh").get().single().state

        WidgetHost.broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        // Not finished means enqueued or running, so the periodic work is live.
        assertFalse(periodic().isFinished)

        WidgetHost.place()
        // Exactly one success, from the update's one-off refresh; the periodic work is not
        // counted, since it stays enqueued between runs.
        WidgetHost.waitFor("the update's refresh") { refreshes().count { it.state == WorkInfo.State.SUCCEEDED } == 1 }

        WidgetHost.broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        // Disabling cancels the periodic work by its unique name.
        assertEquals(WorkInfo.State.CANCELLED, periodic())
    }
}
