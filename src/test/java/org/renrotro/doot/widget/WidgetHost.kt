package org.renrotro.doot.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.renrotro.doot.widget.data.dataStore
import org.renrotro.doot.widget.ui.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the home screen under Robolectric: places the widget, reads and taps it, drives the settings screen. */
object WidgetHost {
    // Glance keeps its sessions across tests, so each placed widget gets an id of its own.
    private var nextId = 100
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val receiver get() = ComponentName(context, DootWidgetReceiver::class.java)

    /** A local time on a fixed day, as the ISO-8601 instant the server sends. */
    fun at(hour: Int, minute: Int = 0): String =
        LocalDate.of(2026, 6, 15).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toString()

    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /** Replaces all that is stored with what [block] sets. */
    fun store(block: (MutablePreferences) -> Unit) = runBlocking { context.dataStore.edit { it.clear(); block(it) } }

    fun stored() = runBlocking { context.dataStore.data.first() }

    fun broadcast(action: String, vararg ids: Int) {
        context.sendBroadcast(Intent(action).setComponent(receiver).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        idle()
    }

    /** Binds a new widget id to DootWidgetReceiver and sends it the update. */
    fun place(): Int {
        val id = nextId++
        val info = AppWidgetProviderInfo().also { it.provider = receiver }
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, info)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
        return id
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper while the workers run, until [done] holds. */
    fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    private fun flatten(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { flatten(v.getChildAt(it)) } else emptyList()

    /** The placed widget's views, as the launcher shows them. */
    fun views(id: Int): List<View> =
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)?.let(::flatten).orEmpty()

    fun texts(id: Int) = views(id).filterIsInstance<TextView>().map { it.text.toString() }

    fun text(id: Int, text: String) = views(id).filterIsInstance<TextView>().first { it.text.toString() == text }

    /** Taps [view] through the nearest view that takes clicks. */
    fun tap(view: View) {
        var target = view
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        idle()
    }

    fun openSettings(widgetId: Int): SettingsActivity = Robolectric.buildActivity(
        SettingsActivity::class.java,
        Intent(context, SettingsActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
    ).setup().get().also { idle() }

    private fun SettingsActivity.nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        val root = flatten(window.decorView).filterIsInstance<ViewRootForTest>().single()
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(settings: SettingsActivity) = settings.nodes().flatMap { it.texts() }

    /** What the text fields show: the server URL, then the token. */
    fun fields(settings: SettingsActivity) =
        settings.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    fun type(settings: SettingsActivity, field: Int, text: String) {
        val node = settings.nodes().filter { SemanticsActions.SetText in it.config }[field]
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    fun press(settings: SettingsActivity, label: String) {
        settings.nodes().first { SemanticsActions.OnClick in it.config && it.children.any { label in it.texts() } }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }
}
