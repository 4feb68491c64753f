/*
 * Lays out the settings form as a Compose column: two single-line fields whose text lives in local
 * state, a button that hands the current text to onTest and shows whatever message comes back, and
 * a button that hands the same text to onSave. The composable does no network or storage work
 * itself, so the callbacks decide what testing and saving mean.
 */
package org.renrotro.doot.widget.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The server URL and token fields, with a connection test and a save button. The fields start
 * again from [url] and [token] whenever those change, as when the stored values load.
 */
@Composable
fun SettingsScreen(
    url: String,
    token: String,
    onSave: (url: String, token: String) -> Unit,
    onTest: (url: String, token: String, onResult: (String) -> Unit) -> Unit,
) {
    // Keyed on url, so a new url from the caller throws away any edit in progress and restarts the
    // field from it, while typing changes only this local state.
    var urlField by remember(url) { mutableStateOf(url) }
    var tokenField by remember(token) { mutableStateOf(token) }
    // Not keyed, so a shown message outlives changes to url or token; it starts empty, which hides
    // the result line below.
    var testResult by remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = urlField,
                onValueChange = { urlField = it },
                label = { Text("Server URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The password transformation masks the token only on screen; the state still holds
            // the plain text that the callbacks receive.
            OutlinedTextField(
                value = tokenField,
                onValueChange = { tokenField = it },
                label = { Text("Token") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The callback may call onResult at any later time; each call replaces the previous
            // message, and an empty message hides the line again.
            Button(onClick = { onTest(urlField, tokenField) { testResult = it } }) {
                Text("Test connection")
            }
            if (testResult.isNotEmpty()) Text(testResult)
            // Saves whatever the fields show now, whether or not a test ran or passed.
            Button(onClick = { onSave(urlField, tokenField) }) {
                Text("Save")
            }
        }
    }
}
