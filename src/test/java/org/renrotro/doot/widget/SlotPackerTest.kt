/*
 * Checks how SlotPacker.pack places tasks in one-hour slots from a start time, moves them past
 * events, and groups them into fragments that an event splits.
 */
package org.renrotro.doot.widget

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.renrotro.doot.widget.data.SlotPacker
import org.renrotro.doot.widget.data.WidgetItem

class SlotPackerTest {
    /**
     * All times are UTC on one fixed day, so the HH:mm read back matches the wall time given.
     */
    private fun time(hhmm: String) = Instant.parse("2026-06-15T$hhmm:00Z")
    private fun task(id: String) = WidgetItem(id = id, title = id, source = "todoist", type = "task")
    private fun event(start: String, end: String) =
        WidgetItem(id = "e$start", title = "event", source = "calendar", type = "event", start = "2026-06-15T$start:00Z", end = "2026-06-15T$end:00Z")

    /** Each fragment as its slots' starts, "HH:mm". */
    private fun pack(tasks: Int, events: List<WidgetItem>, now: String) =
        SlotPacker.pack((1..tasks).map { task("t$it") }, events, time(now))
            .map { fragment -> fragment.slots.map { it.slotStart.toString().substring(11, 16) } }

    @Test
    fun slotOverlappingAnEventMovesPastItEvenWhenAnEarlierOneIsHitAgain() {
        // The 10:00 slot, moved past the second event, then runs into the first one listed.
        val events = listOf(event("10:30", "11:00"), event("09:30", "10:00"))
        // From 09:00 the first slot ends up at 11:00 after both moves; the second task takes the
        // next hour, 12:00, in the same fragment.
        assertEquals(listOf(listOf("11:00", "12:00")), pack(2, events, "09:00"))
    }

    @Test
    fun eventBetweenTwoSlotsStartsANewFragment() {
        val fragments = SlotPacker.pack(listOf(task("a"), task("b")), listOf(event("10:15", "10:45")), time("09:00"))

        // Task a fits 09:00–10:00 before the event, while b's 10:00 slot overlaps 10:15–10:45 and
        // moves to 10:45, so the gap splits them.
        assertEquals(listOf(listOf("a"), listOf("b")), fragments.map { f -> f.slots.map { it.task.id } })
        // A fragment runs from its first slot's start to its last slot's end, here one hour from
        // 10:45.
        assertEquals(time("10:45"), fragments[1].startTime)
        assertEquals(time("11:45"), fragments[1].endTime)
    }

    @Test
    fun noTasksGiveNoFragments() {
        // Events alone yield no fragment, not even an empty one.
        assertEquals(emptyList<List<String>>(), pack(0, listOf(event("10:00", "11:00")), "09:00"))
    }
}
