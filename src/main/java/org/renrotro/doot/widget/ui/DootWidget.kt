/*
 * Renders a home-screen Glance widget as an hour-by-hour timeline of the current local day, built
 * from items stored as JSON in DataStore preferences. DootWidget reads the preferences and keeps
 * following them for the life of the session, decoding the item list and an optional reference
 * time. WidgetRoot splits the items into timed events and untimed tasks, passes both to SlotPacker
 * to get task fragments, and works out the span of hours to show. It then draws one HourRow per
 * hour, and each row keeps only the events and fragments that start inside it. Tapping an event
 * opens its link, and tapping a completable task's checkbox runs CompleteTaskAction with the
 * task's id and source.
 */
package org.renrotro.doot.widget.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.renrotro.doot.widget.R
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.SlotPacker
import org.renrotro.doot.widget.data.TaskFragment
import org.renrotro.doot.widget.data.WidgetItem
import org.renrotro.doot.widget.data.dataStore

/**
 * The GlanceId is never read, so every placed instance of this widget draws the same stored data.
 */
class DootWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Reading one snapshot before provideContent gives collectAsState a real initial value, so
        // the first composition already shows the stored items instead of an empty state.
        val stored = context.dataStore.data.first()

        provideContent {
            // The session outlives this call and an update only recomposes it, so the content
            // follows the data store to show each refresh.
            val prefs by context.dataStore.data.collectAsState(stored)
            val items = parseItems(prefs)
            // A stored NOW value, when it parses as an ISO-8601 instant, replaces the device
            // clock; if it is missing or malformed, Instant.now() is used instead.
            val now = prefs[Keys.NOW]?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.now()
            WidgetRoot(items = items, now = now)
        }
    }

    /**
     * A missing key, malformed JSON or mismatched field types all yield an empty list instead of
     * an exception. Extra fields in each item are accepted because the shared json instance
     * ignores unknown keys.
     */
    private fun parseItems(prefs: Preferences): List<WidgetItem> {
        val raw = prefs[Keys.ITEMS_JSON] ?: return emptyList()
        return runCatching {
            json.decodeFromString(
                ListSerializer(WidgetItem.serializer()),
                raw
            )
        }.getOrElse { emptyList() }
    }
}

// Shared JSON instance; unknown keys are ignored
val json = Json { ignoreUnknownKeys = true }

// ─── Source colors ──────────────────────────────────────────────────────────
fun sourceColor(source: String): Color = when (source) {
    "gtasks"    -> Color(0xFFF39C12)  // orange
    "todoist"   -> Color(0xFFE44332)  // red
    "trello"    -> Color(0xFF0079BF)  // blue
    "calendar"  -> Color(0xFF9B59B6)  // purple
    "plantoeat" -> Color(0xFF5CB85C)  // green
    else        -> Color(0xFF888888)
}

// ─── Root widget composable ─────────────────────────────────────────────────

@Composable
fun WidgetRoot(items: List<WidgetItem>, now: Instant) {
    // All hour arithmetic here and in the grid helpers uses the device's default zone, so the rows
    // follow local wall-clock hours.
    val zone = ZoneId.systemDefault()
    val nowZoned = now.atZone(zone)

    // Sorting events by start keeps them in time order inside each hour row. Items with no start
    // are treated as tasks, and SlotPacker receives them together with the events and the
    // reference time.
    val events = items.filter { it.start != null }.sortedBy { Instant.parse(it.start!!) }
    val floatingTasks = items.filter { it.start == null }
    val fragments = SlotPacker.pack(floatingTasks, events, now)

    // Example: with one event from 9:00 to 10:30 and the current hour at 14, the grid starts at
    // min(9, 14) - 1 = 8 and ends at max(10, 15) + 1 = 16, so rows 8 through 16 are drawn. The
    // current hour always falls inside the range.
    val gridStart = calcGridStart(events, nowZoned.hour)
    val gridEnd   = calcGridEnd(events, nowZoned.hour)

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        // ── Header ────────────────────────────────────────────────────────────
        Row(
            modifier = GlanceModifier.fillMaxWidth().padding(bottom = 4.dp)
        ) { }

        // ── Hour rows ─────────────────────────────────────────────────────────
        // Glance drops a container's children past the tenth, so the rows go in columns of ten.
        for (hours in (gridStart..gridEnd).chunked(10)) Column(modifier = GlanceModifier.fillMaxWidth()) {
            // A full 0..23 grid is split into columns of 10, 10 and 4 hours.
            for (hour in hours) {
                HourRow(
                    hour = hour,
                    nowZoned = nowZoned,
                    scheduled = events,
                    fragments = fragments,
                    zone = zone,
                )
            }
        }
    }
}

@Composable
fun HourRow(
    hour: Int,
    nowZoned: ZonedDateTime,
    scheduled: List<WidgetItem>,
    fragments: List<TaskFragment>,
    zone: ZoneId,
) {
    // withHour keeps nowZoned's date, so each row covers that hour of the current local day. An
    // event that starts on another date matches no row.
    val hourStart = nowZoned.withHour(hour).withMinute(0).withSecond(0).withNano(0).toInstant()
    val hourEnd   = hourStart.plusSeconds(3600)
    val isNowHour = nowZoned.hour == hour

    // The window is half-open, so an event starting at exactly 10:00 goes in the 10 row and not
    // the 9 row. Only the start time picks the row, so an event spanning several hours appears
    // once.
    val hourEvents = scheduled.filter {
        val s = it.start ?: return@filter false
        val st = Instant.parse(s)
        st >= hourStart && st < hourEnd
    }
    // Fragments follow the same half-open rule, keyed on their startTime.
    val hourFragments = fragments.filter { it.startTime >= hourStart && it.startTime < hourEnd }

    Row(
        modifier = GlanceModifier.fillMaxWidth().wrapContentHeight(),
        verticalAlignment = Alignment.Top,
    ) {
        // ── Label column ──────────────────────────────────────────────────────
        Text(
            text = hourLabel(hour),
            modifier = GlanceModifier.width(28.dp).padding(top = 2.dp),
            style = TextStyle(
                color = ColorProvider(Color(0x4DFFFFFF)),
                fontSize = 8.sp,
            ),
        )

        // ── Content column ────────────────────────────────────────────────────
        Column(modifier = GlanceModifier.defaultWeight()) {
            // Hour divider
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0x1AFFFFFF))
            ) {}

            // Now line, shown at the start of the current hour
            if (isNowHour) {
                // This line marks the current hour as a whole, drawn just under the divider rather
                // than at the current minute.
                Box(
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xBFFFFFFF))
                        .padding(vertical = 2.dp)
                ) {}
            }

            // Scheduled event blocks for this hour
            hourEvents.forEach { event ->
                val isPast = event.end != null &&
                    Instant.parse(event.end) < nowZoned.toInstant()
                // An event whose end has already passed is drawn at half alpha. An event with no
                // end is never treated as past.
                EventBlock(event = event, isPast = isPast)
            }

            // Task fragment blocks for this hour
            hourFragments.forEach { fragment ->
                TaskFragmentBlock(fragment = fragment)
            }
        }
    }
}

@Composable
fun EventBlock(event: WidgetItem, isPast: Boolean) {
    // The accent bar and the title share one alpha value, so a past event is dimmed as a single
    // unit.
    val color = sourceColor(event.source)
    val alpha = if (isPast) 0.5f else 1f

    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            // Open the event's link when tapped, falling back to Google Calendar
            .clickable(
                actionStartActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(event.url.ifEmpty { "https://calendar.google.com" }))
                )
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left accent bar
        Box(
            modifier = GlanceModifier
                .width(3.dp)
                .height(20.dp)
                .background(color.copy(alpha = alpha))
        ) {}
        // Title
        Text(
            text = event.title,
            modifier = GlanceModifier.padding(start = 6.dp),
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = alpha)),
                fontSize = 11.sp,
            ),
            maxLines = 1,
        )
    }
}

@Composable
fun TaskFragmentBlock(fragment: TaskFragment) {
    Column(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(Color(0xFF1E1E1E))
    ) {
        // "TODAY" label
        Text(
            text = "TODAY",
            modifier = GlanceModifier.padding(start = 8.dp, top = 3.dp, bottom = 1.dp),
            style = TextStyle(
                color = ColorProvider(Color(0x73FFFFFF)),
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // Each slot becomes one TaskRow, in the order the fragment lists them.
        fragment.slots.forEach { slot ->
            TaskRow(slot.task)
        }
    }
}

@Composable
fun TaskRow(task: WidgetItem) {
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the checkbox image is clickable, not the whole row. It passes the task's id and
        // source so the callback can tell which service the task belongs to.
        if (task.completable) {
            Image(
                provider = ImageProvider(R.drawable.ic_checkbox_empty),
                contentDescription = "Complete ${task.title}",
                modifier = GlanceModifier
                    .size(14.dp)
                    .clickable(
                        actionRunCallback<CompleteTaskAction>(
                            actionParametersOf(
                                CompleteTaskAction.idKey     to task.id,
                                CompleteTaskAction.sourceKey to task.source,
                            )
                        )
                    ),
                colorFilter = ColorFilter.tint(ColorProvider(sourceColor(task.source))),
            )
        } else {
            // Not completable: show a dot instead of a checkbox
            Box(
                modifier = GlanceModifier
                    .size(8.dp)
                    .background(sourceColor(task.source).copy(alpha = 0.6f))
            ) {}
        }

        Text(
            text = task.title,
            modifier = GlanceModifier.padding(start = 7.dp),
            style = TextStyle(
                color = ColorProvider(Color(0xFFDDDDDD)),
                fontSize = 10.sp,
            ),
            maxLines = 1,
        )
    }
}

// ─── Helpers ────────────────────────────────────────────────────────────────

private fun hourLabel(h: Int) = when {
    // Maps 0 to 23 to a 12-hour label: 0 gives 12a, 9 gives 9a, 12 gives 12p and 15 gives 3p.
    h == 0   -> "12a"
    h < 12   -> "${h}a"
    h == 12  -> "12p"
    else     -> "${h - 12}p"
}

private fun calcGridStart(events: List<WidgetItem>, nowHour: Int): Int {
    // Takes the local hour of the earliest event start, skipping any start that fails to parse. If
    // there is none, it falls back to the current hour.
    val firstEventHour = events.mapNotNull { it.start }
        .mapNotNull { runCatching { Instant.parse(it) }.getOrNull() }
        .minOrNull()
        ?.atZone(ZoneId.systemDefault())?.hour
        ?: nowHour
    // One hour of lead-in is shown before the earlier of the first event and now, clamped at 0.
    // For example, now at 0 with no events gives 0.
    return maxOf(0, minOf(firstEventHour, nowHour) - 1)
}

private fun calcGridEnd(events: List<WidgetItem>, nowHour: Int): Int {
    // Uses the local hour of the latest event end, not the latest start. With no parsable ends, it
    // looks eight hours past now.
    val lastEventHour = events.mapNotNull { it.end }
        .mapNotNull { runCatching { Instant.parse(it) }.getOrNull() }
        .maxOrNull()
        ?.atZone(ZoneId.systemDefault())?.hour
        ?: nowHour + 8
    // At least one hour after now is shown, plus a trailing hour, capped at 23. For example, with
    // now at 14 and no events: max(22, 15) + 1 = 23, so the grid ends at 23.
    return minOf(23, maxOf(lastEventHour, nowHour + 1) + 1)
}
