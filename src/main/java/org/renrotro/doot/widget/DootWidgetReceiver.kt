/*
 * Connects a Glance home-screen widget to background refresh work: each update also requests a
 * one-off refresh, the first placed widget calls schedule, and removing the last widget cancels
 * the unique work named PERIODIC_NAME.
 */
package org.renrotro.doot.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.WorkManager
import org.renrotro.doot.widget.ui.DootWidget
import org.renrotro.doot.widget.work.RefreshWorker

class DootWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DootWidget()

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Calling super first lets Glance handle the redraw before the extra refresh is queued.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        RefreshWorker.runOnce(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        RefreshWorker.schedule(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Cancelled by unique name, so only work enqueued under PERIODIC_NAME stops here.
        WorkManager.getInstance(context).cancelUniqueWork(RefreshWorker.PERIODIC_NAME)
    }
}
