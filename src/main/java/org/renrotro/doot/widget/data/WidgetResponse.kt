/*
 * Widget endpoint payload: the server's now string plus the item list.
 */
package org.renrotro.doot.widget.data

import kotlinx.serialization.Serializable

@Serializable
data class WidgetResponse(
    val now: String,
    val items: List<WidgetItem>,
)
