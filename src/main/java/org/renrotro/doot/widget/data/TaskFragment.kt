/*
 * Groups consecutive packed slots; the times span from the first slot's start to the last slot's
 * end.
 */
package org.renrotro.doot.widget.data

import java.time.Instant

data class TaskFragment(
    val slots: List<FloatingSlot>,
    val startTime: Instant,
    val endTime: Instant,
)
