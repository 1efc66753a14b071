/*
 * STAND-IN for the Google sign-in service, which can't be had here. It is compiled into the app
 * (pom.xml lists this folder). Instead of Google's account chooser it shows a small dialog asking
 * for an email, and returns an ID token that only the stub server (stubs/server) accepts:
 * "stub-google." + base64url, without padding, of the JSON {"sub","email","name"}. Cancel returns
 * null, as a failed or cancelled Google sign-in does.
 */
package com.example.regretify.googlesignin

import android.util.Base64
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** The account picker: onResult gets the ID token for the entered email, or null on Cancel. */
@Composable
fun GoogleAccountPickerDialog(onResult: (idToken: String?) -> Unit) {
    var email by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { onResult(null) },
        title = { Text("Choose a Google account") },
        text = {
            OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Google account email") }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = { onResult(stubGoogleIdToken(email.trim())) }, enabled = email.isNotBlank()) { Text("Continue") }
        },
        dismissButton = { TextButton(onClick = { onResult(null) }) { Text("Cancel") } }
    )
}

/** The same email always gives the same Google account (sub). */
fun stubGoogleIdToken(email: String): String {
    val claims = JSONObject()
        .put("sub", "stub-" + email.lowercase())
        .put("email", email)
        .put("name", email.substringBefore('@'))
    val payload = Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    return "stub-google.$payload"
}
