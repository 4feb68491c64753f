package org.renrotro.doot.widget.work

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetRepository
import org.renrotro.doot.widget.data.dataStore
import org.renrotro.doot.widget.ui.DootWidget

/**
 * Fetches the items from the stored server into the data store, then redraws every placed widget.
 * With no server URL saved yet it fetches nothing; a failed fetch keeps the items already cached.
 */
class RefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val prefs = applicationContext.dataStore.data.first()
        val url = prefs[Keys.SERVER_URL] ?: return Result.success()
        val repository = WidgetRepository(OkHttpClient(), url, prefs[Keys.TOKEN] ?: "")
        if (repository.fetchAndPersist(applicationContext).isFailure) return Result.failure()
        DootWidget().updateAll(applicationContext)
        return Result.success()
    }

    companion object {
        // DootWidgetReceiver.onDisabled cancels the periodic work under this name.
        const val PERIODIC_NAME = "doot_widget_refresh"

        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<RefreshWorker>(15, TimeUnit.MINUTES).build(),
            )
        }

        fun runOnce(context: Context) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<RefreshWorker>().build())
        }
    }
}
