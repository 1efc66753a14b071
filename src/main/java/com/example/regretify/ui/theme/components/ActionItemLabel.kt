package com.example.regretify.ui.theme.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ActionItemLabel(
    private val contentDescription: String,
) {
    @Composable
    public operator fun invoke() {
        // Reading the style from MaterialTheme makes the label follow the surrounding theme.
        val labelSmall = MaterialTheme.typography.labelSmall
        val modifier = Modifier
        val modifier1 = modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        // The description is rendered as visible text.
        Text(text = contentDescription, modifier = modifier1, style = labelSmall)
    }
}
