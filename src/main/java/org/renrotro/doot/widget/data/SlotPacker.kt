package org.renrotro.doot.widget.data

import java.time.Instant
import java.time.temporal.ChronoUnit

object SlotPacker {
    /**
     * Pack floating tasks into time slots starting at [now].
     * Tasks within the same fragment flow sequentially, separated only by event boundaries.
     * A new fragment starts after any event that falls within a slot window between adjacent tasks.
     */
    fun pack(
        floatingTasks: List<WidgetItem>,
        scheduledEvents: List<WidgetItem>,
        now: Instant,
    ): List<TaskFragment> {
        // Required, because slots[0] is read below.
        if (floatingTasks.isEmpty()) return emptyList()

        val eventIntervals = scheduledEvents.mapNotNull { w ->
            val s = w.start?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return@mapNotNull null
            val e = w.end?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return@mapNotNull null
            s to e
        }

        // Compute initial slots (one per task, shifted past any overlapping event)
        val slots = mutableListOf<FloatingSlot>()
        var cursor = now
        for (task in floatingTasks) {
            var slotStart = cursor
            var slotEnd = slotStart.plus(1, ChronoUnit.HOURS)
            var shifted = true
            // The scan restarts after every shift, since the moved slot may hit an event listed
            // earlier. It ends because each shift moves slotStart strictly forward. For example,
            // now 09:00 with an event 09:30–10:00 gives a slot of 10:00–11:00.
            while (shifted) {
                shifted = false
                for ((evStart, evEnd) in eventIntervals) {
                    if (slotStart < evEnd && slotEnd > evStart) {
                        slotStart = evEnd
                        slotEnd = slotStart.plus(1, ChronoUnit.HOURS)
                        shifted = true
                        break
                    }
                }
            }
            slots += FloatingSlot(task, slotStart, slotEnd)
            // Each task starts where the previous slot ended, so slots keep input order and never
            // overlap.
            cursor = slotEnd
        }

        // Group slots into fragments; break when an event starts in the gap between two adjacent slots
        val fragments = mutableListOf<TaskFragment>()
        var current = mutableListOf(slots[0])
        for (i in 1 until slots.size) {
            val prevEnd = slots[i - 1].slotEnd
            val nextStart = slots[i].slotStart
            // A gap exists only when the previous slot was shifted past an event.
            val eventBetween = prevEnd < nextStart && eventIntervals.any { (evStart, _) ->
                evStart >= prevEnd && evStart < nextStart
            }
            if (eventBetween) {
                fragments += current.toFragment()
                current = mutableListOf()
            }
            current += slots[i]
        }
        fragments += current.toFragment()

        return fragments
    }

    /**
     * Needs a non-empty list; first() and last() throw otherwise.
     */
    private fun List<FloatingSlot>.toFragment(): TaskFragment =
        TaskFragment(this, first().slotStart, last().slotEnd)
}
