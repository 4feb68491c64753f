/*
 * Pairs a floating task with the time slot SlotPacker assigned to it.
 */
package org.renrotro.doot.widget.data

import java.time.Instant

data class FloatingSlot(
    val task: WidgetItem,
    val slotStart: Instant,
    val slotEnd: Instant,
)
