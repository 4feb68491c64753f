/*
 * Checks the completion path under Robolectric against MockWebServer. One test places a widget,
 * taps its checkbox, and then checks the POST the server receives and the widget's next render.
 * Another checks that the action enqueues no work when it lacks an id or a source. The last checks
 * that a completion hands its HTTP connection back to OkHttp's pool.
 */
package org.renrotro.doot.widget

import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrotro.doot.widget.WidgetHost.at
import org.renrotro.doot.widget.WidgetHost.texts
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetRepository
import org.renrotro.doot.widget.ui.CompleteTaskAction
import org.renrotro.doot.widget.work.CompleteWorker
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompleteTaskTest {
    // Started before each test and shut down after it.
    @get:Rule
    val server = MockWebServer()

    @Before
    fun setUp() = WidgetHost.startWorkManager()

    private val report = """{"id":"t1","title":"Write report","source":"todoist","type":"task","completable":true}"""
    private val milk = """{"id":"t2","title":"Buy milk","source":"gtasks","type":"task"}"""

    @Test
    fun tappingTheCheckboxCompletesTheTaskAndItLeavesTheWidget() {
        // Three responses, served in the order the client asks: the first refresh, the completion
        // POST with an empty body, then the refresh CompleteWorker queues, in which t1 is gone.
        server.enqueue(MockResponse().setBody("""{"now":"${at(12, 30)}","items":[$report,$milk]}"""))
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setBody("""{"now":"${at(12, 35)}","items":[$milk]}"""))
        WidgetHost.store {
            // Stored without the trailing slash that MockWebServer's root URL carries.
            it[Keys.SERVER_URL] = server.url("").toString().trimEnd('/')
            it[Keys.TOKEN] = "secret"
        }
        val id = WidgetHost.place()
        WidgetHost.waitFor("the first refresh") { "Write report" in texts(id) }

        // Only the report item is completable, so it alone gets a "Complete …" description;
        // single() fails if any other view has one too.
        WidgetHost.tap(WidgetHost.views(id).single { it.contentDescription?.toString() == "Complete Write report" })

        // Both titles are checked because the first refresh also showed Buy milk; only the absence
        // of Write report marks the later render.
        WidgetHost.waitFor("the refresh after completing") { texts(id).let { "Buy milk" in it && "Write report" !in it } }
        // Discards the first refresh's request, so the next one taken is the completion.
        server.takeRequest()
        val complete = server.takeRequest()
        assertEquals("POST /api/widget/complete", "${complete.method} ${complete.path}")
        assertEquals("""{"id":"t1","source":"todoist"}""", complete.body.readUtf8())
    }

    @Test
    fun actionWithoutIdOrSourceEnqueuesNothing() {
        val id = WidgetHost.place()
        val glanceId = runBlocking { GlanceAppWidgetManager(WidgetHost.context).getGlanceIdBy(id) }
        runBlocking {
            // Each call leaves out one of the two parameters.
            CompleteTaskAction().onAction(WidgetHost.context, glanceId, actionParametersOf(CompleteTaskAction.idKey to "t1"))
            CompleteTaskAction().onAction(WidgetHost.context, glanceId, actionParametersOf(CompleteTaskAction.sourceKey to "todoist"))
        }

        // Looked up by the worker's class name, the tag WorkManager adds to every request by
        // default.
        val enqueued = WorkManager.getInstance(WidgetHost.context).getWorkInfosByTag(CompleteWorker::class.java.name).get()
        assertEquals(emptyList<Any>(), enqueued)
    }

    @Test
    fun completingHandsTheConnectionBackToThePool() {
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        val client = OkHttpClient()
        val repository = WidgetRepository(client, server.url("").toString().trimEnd('/'), "secret")

        runBlocking { repository.complete(WidgetHost.context, "t1", "todoist") }

        // One idle connection means the response was closed; an unclosed body would keep the
        // connection out of the pool.
        assertEquals(1, client.connectionPool.idleConnectionCount())
    }
}
