package org.renrotro.doot.widget.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single item shown in the widget.
 */
@Serializable
data class WidgetItem(
    /** Unique identifier. */
    val id: String,

    /** Human-readable title. */
    val title: String,

    /** Originating service. */
    val source: String,

    /** Item type. */
    val type: String,

    /** Start date-time, or `null`. */
    val start: String? = null,

    /** End date-time, or `null`. */
    val end: String? = null,

    /** `true` for all-day items. Serialized as `is_all_day`. */
    @SerialName("is_all_day")
    val isAllDay: Boolean = false,

    /** URL for the item; empty string when no URL is available. */
    val url: String = "",

    /** `true` when the item supports a completion action. */
    val completable: Boolean = false
)
