/*
 * Talks to the widget endpoints on the server and sends the token as a bearer header on each
 * request. fetchRaw GETs and decodes the widget payload. fetchAndPersist runs fetchRaw and, only
 * on success, writes the items as a JSON list, the server's now string and a local timestamp in
 * one data-store edit. complete POSTs an id and source as JSON, and failures come back as failed
 * Results.
 */
package org.renrotro.doot.widget.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.renrotro.doot.widget.ui.json

class WidgetRepository(
    private val client: OkHttpClient,
    private val serverUrl: String,
    private val token: String,
) {
    /**
     * execute() blocks, hence the IO dispatcher. A malformed URL, a non-2xx status, a null body and
     * a decode error all become a failed Result instead of a throw.
     */
    suspend fun fetchRaw(): Result<WidgetResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("$serverUrl/api/widget")
                .header("Authorization", "Bearer $token")
                .build()
            // use closes the response even when error() throws, so the connection is released on
            // the failure paths too.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                val body = response.body?.string() ?: error("Empty body")
                json.decodeFromString<WidgetResponse>(body)
            }
        }
    }

    // On success the fetched items are cached in the data store for the widget.
    suspend fun fetchAndPersist(context: Context): Result<WidgetResponse> =
        fetchRaw().onSuccess { resp ->
            context.dataStore.edit { prefs ->
                prefs[Keys.ITEMS_JSON]    = json.encodeToString(ListSerializer(WidgetItem.serializer()), resp.items)
                prefs[Keys.NOW]           = resp.now
                // This is the device's wall-clock millis at write time, not a server value; the
                // now string above comes from the server.
                prefs[Keys.LAST_UPDATED]  = System.currentTimeMillis()
            }
        }

    suspend fun complete(context: Context, id: String, source: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The fields become a flat object, so id "a1" and source "list" produce
            // {"id":"a1","source":"list"}.
            val body = buildJsonObject {
                put("id", id)
                put("source", source)
            }.toString()
                .toRequestBody("application/json".toMediaType())
            runCatching {
                val request = Request.Builder()
                    .url("$serverUrl/api/widget/complete")
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build()
                // Only the status is checked; any response body is dropped when use closes the
                // response.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("HTTP ${response.code}")
                }
            }
        }
}
