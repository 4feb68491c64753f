/*
 * Completes one task in the background. enqueue packs a task id and its source into a one-time
 * WorkManager request. doWork reads them back, loads the server URL and token from the data store
 * and asks the repository to complete the task. Only on success does it queue a one-time refresh.
 */
package org.renrotro.doot.widget.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetRepository
import org.renrotro.doot.widget.data.dataStore

/**
 * Marks one task done on the server, then refreshes so that it leaves the widget. After a failed
 * call the task stays.
 */
class CompleteWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A request built without either key fails at once, with no network call.
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        val source = inputData.getString(KEY_SOURCE) ?: return Result.failure()
        val prefs = applicationContext.dataStore.data.first()
        // Unlike RefreshWorker, which succeeds when no URL is saved, completing without a saved
        // server is a failure; a missing token is sent as an empty string instead.
        val url = prefs[Keys.SERVER_URL] ?: return Result.failure()
        val repository = WidgetRepository(OkHttpClient(), url, prefs[Keys.TOKEN] ?: "")
        if (repository.complete(applicationContext, id, source).isFailure) return Result.failure()
        // The refresh is queued, not awaited, so this work reports success before the widget
        // redraws.
        RefreshWorker.runOnce(applicationContext)
        return Result.success()
    }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_SOURCE = "source"

        fun enqueue(context: Context, id: String, source: String) {
            val request = OneTimeWorkRequestBuilder<CompleteWorker>()
                .setInputData(workDataOf(KEY_ID to id, KEY_SOURCE to source))
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
