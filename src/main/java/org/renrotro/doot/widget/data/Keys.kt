package org.renrotro.doot.widget.data

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * These key strings are persisted in DataStore, so renaming one loses the values already stored
 * under it.
 */
object Keys {
    val SERVER_URL = stringPreferencesKey("server_url")

    // The token is a secret.
    val TOKEN = stringPreferencesKey("token")

    val ITEMS_JSON = stringPreferencesKey("items_json")
    val LAST_UPDATED = longPreferencesKey("last_updated")

    // ISO-8601 timestamp stored alongside items_json.
    val NOW = stringPreferencesKey("now")
}
