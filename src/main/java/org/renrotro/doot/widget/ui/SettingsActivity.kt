/*
 * Lets the user enter a server URL and token, check them against the server, and save them to the
 * preferences DataStore. onCreate reads the widget id from the launch intent, sets a canceled
 * result, then shows a Compose screen whose fields are filled once from stored preferences. Test
 * builds a short-lived WidgetRepository from the typed values and reports the outcome through the
 * screen's callback. Save runs saveAndFinish, which writes both keys, calls RefreshWorker.schedule
 * and runOnce, then sets RESULT_OK and closes.
 */
package org.renrotro.doot.widget.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetRepository
import org.renrotro.doot.widget.data.dataStore
import org.renrotro.doot.widget.work.RefreshWorker

/**
 * Settings UI: server URL, token, and a connection-test button.
 */
class SettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras or a missing id both give INVALID_APPWIDGET_ID, so saveAndFinish then
        // returns a plain OK with no id extra.
        val widgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Default result = canceled. We'll flip to OK after a successful save.
        setResult(Activity.RESULT_CANCELED)

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                var url by remember { mutableStateOf("") }
                var token by remember { mutableStateOf("") }
                val scope = rememberCoroutineScope()

                // Load the stored values once.
                LaunchedEffect(Unit) {
                    // first() reads a single snapshot instead of collecting, so later DataStore
                    // changes do not refresh the fields; absent keys become empty strings.
                    val prefs = dataStore.data.first()
                    url = prefs[Keys.SERVER_URL] ?: ""
                    token = prefs[Keys.TOKEN] ?: ""
                }

                SettingsScreen(
                    url = url,
                    token = token,
                    onSave = { newUrl, newToken ->
                        lifecycleScope.launch { saveAndFinish(newUrl, newToken, widgetId) }
                    },
                    onTest = { testUrl, testToken, onResult ->
                        scope.launch {
                            // A new client and repository are built for each test from the unsaved
                            // field values, not the stored ones.
                            val repo = WidgetRepository(
                                OkHttpClient(),
                                testUrl,
                                testToken
                            )
                            repo.fetchRaw()
                                .onSuccess {
                                    onResult("✓ Connected (${it.items.size} items)")
                                }.onFailure {
                                    // A failure with no message shows the text "null", because the
                                    // template prints a null message that way.
                                    onResult("${it.message}")
                                }
                        }
                    }
                )
            }
        }
    }

    private suspend fun saveAndFinish(
        url: String,
        token: String,
        widgetId: Int,
    ) {
        dataStore.edit {
            it[Keys.SERVER_URL] = url
            it[Keys.TOKEN] = token
        }
        // This runs only after edit has returned, so both values are already written when the
        // worker calls happen.
        RefreshWorker.schedule(this)
        RefreshWorker.runOnce(this)

        // Tell the widget host we're done configuring.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            )
        } else {
            // Reached when no widget id was supplied.
            setResult(Activity.RESULT_OK)
        }
        finish()
    }
}
