/*
 * Renders the widget from a cached snapshot with no server involved and reads back what it draws.
 * The tests cover the hour grid with events in their rows and tasks under a TODAY marker, and the
 * dimming of ended events. They also cover the checkbox description, where a tap leads, unreadable
 * cache data and the grid's edges at the start and end of the day.
 */
package org.renrotro.doot.widget

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.renrotro.doot.widget.WidgetHost.at
import org.renrotro.doot.widget.WidgetHost.texts
import org.renrotro.doot.widget.data.Keys
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DootWidgetTest {
    @Before
    fun setUp() = WidgetHost.startWorkManager()

    /** Places a widget and draws it from a cache holding [now] and [itemsJson]. */
    private fun render(now: String, itemsJson: String): Int {
        WidgetHost.store {
            it[Keys.NOW] = now
            it[Keys.ITEMS_JSON] = itemsJson
        }
        val id = WidgetHost.place()
        // Waits for any text at all, since the first render arrives after place() returns.
        WidgetHost.waitFor("the widget to render") { texts(id).isNotEmpty() }
        return id
    }

    private fun tapOpens(id: Int, title: String): String? {
        WidgetHost.tap(WidgetHost.text(id, title))
        // Reads the intent the tap started from Robolectric's shadow of the application; null when
        // nothing started.
        return shadowOf(WidgetHost.context as android.app.Application).nextStartedActivity?.dataString
    }

    @Test
    fun showsEventsInTheirHourRowsAndTasksPackedAroundThem() {
        val id = render(at(12, 30), """[
            {"id":"e1","title":"Standup","source":"calendar","type":"event","start":"${at(9)}","end":"${at(9, 30)}","url":"https://example.org/standup"},
            {"id":"e2","title":"Review","source":"trello","type":"event","start":"${at(14)}"},
            {"id":"t1","title":"Write report","source":"todoist","type":"task","completable":true},
            {"id":"t2","title":"Buy milk","source":"gtasks","type":"task"}]""")

        // At 12:30 with these items the rows run from 8a to 2p; the tasks come right after the
        // current hour, 12p, under TODAY, and Review sits in its 2p row.
        assertEquals(
            listOf("8a", "9a", "Standup", "10a", "11a", "12p", "TODAY", "Write report", "Buy milk", "1p", "2p", "Review"),
            texts(id),
        )
        // The ended event is dimmed; one with no end never is.
        assertEquals(0x80, WidgetHost.text(id, "Standup").currentTextColor ushr 24)
        // Shifting the ARGB colour right by 24 leaves only its alpha byte, so 0xFF is fully
        // opaque, undimmed text.
        assertEquals(0xFF, WidgetHost.text(id, "Review").currentTextColor ushr 24)
        assertEquals(listOf("Complete Write report"), WidgetHost.views(id).mapNotNull { it.contentDescription?.toString() })
        assertEquals("https://example.org/standup", tapOpens(id, "Standup"))
        // Review carries no url, so tapping it opens this address instead.
        assertEquals("https://calendar.google.com", tapOpens(id, "Review"))
    }

    @Test
    fun malformedCacheShowsNoItems() {
        val id = render(at(12, 30), """[{"id":"e1","title":"Broken""")

        // The unreadable item list yields the bare grid for 12:30, 11a then 12p through 9p, rather
        // than a failed render.
        assertEquals(listOf("11a", "12p") + (1..9).map { "${it}p" }, texts(id))
    }

    @Test
    fun gridStaysWithinTheDay() {
        // The grid is clipped to the same day: at 00:20 it starts at 12a, and at 22:30 it ends at
        // 11p.
        assertEquals("12a", texts(render(at(0, 20), "[]")).first())
        assertEquals("11p", texts(render(at(22, 30), "[]")).last())
    }
}
