package org.renrotro.doot.widget.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's preferences, holding the [Keys] values.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "doot_widget")
