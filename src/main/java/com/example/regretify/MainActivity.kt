/*
 * Activity that sets the Compose content to the app theme and a full-screen surface in the theme's
 * background color, inside which AppNavigation is hosted.
 */
package com.example.regretify

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.regretify.ui.theme.RegretifyTheme
import com.example.regretify.ui.theme.navigation.AppNavigation

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RegretifyTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The cast throws ClassCastException unless the running Application is a
                    // RegretifyApplication.
                    AppNavigation(application as RegretifyApplication)
                }
            }
        }
    }
}
