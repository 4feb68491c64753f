/*
 * Handles a widget tap by reading the item id and source that TaskRow attaches under these keys
 * and passing both to CompleteWorker.enqueue, doing nothing if either parameter is missing.
 */
package org.renrotro.doot.widget.ui

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import org.renrotro.doot.widget.work.CompleteWorker

class CompleteTaskAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val id = parameters[idKey] ?: return
        val source = parameters[sourceKey] ?: return
        CompleteWorker.enqueue(context, id, source)
    }

    companion object {
        val idKey: ActionParameters.Key<String> = ActionParameters.Key("item_id")
        val sourceKey: ActionParameters.Key<String> = ActionParameters.Key("item_source")
    }
}
