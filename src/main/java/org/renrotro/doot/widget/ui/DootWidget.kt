package org.renrotro.doot.widget.ui

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetItem
import org.renrotro.doot.widget.data.dataStore

class DootWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val prefs = context.dataStore.data.first()
        val items = parseItems(prefs)
        // If the stored time is missing or unparseable, the device clock is used instead, so a bad
        // value never stops rendering.
        val now = prefs[Keys.NOW]?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.now()

        provideContent {
            WidgetRoot(items = items, now = now)
        }
    }

    private fun parseItems(prefs: Preferences): List<WidgetItem> {
        val raw = prefs[Keys.ITEMS_JSON] ?: return emptyList()
        // Malformed JSON gives an empty list instead of throwing, so a bad payload shows no items.
        return runCatching {
            json.decodeFromString(
                ListSerializer(WidgetItem.serializer()),
                raw
            )
        }.getOrElse { emptyList() }
    }
}
