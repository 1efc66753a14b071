package com.example.regretify.ui.theme.components

import androidx.compose.runtime.Composable
import com.example.regretify.models.domain.Regret

// Re-runs RegretItem with the captured arguments when it is recomposed.
// The Compose runtime supplies the composer and change flags itself.
class RegretItemLambda17(
    private val regret: Regret,
    private val title: String,
    private val subtitle: String,
    private val onItemClick: (Any?) -> Unit,
    private val onEditClick: (Any?) -> Unit,
    private val onDeleteClick: (Any?) -> Unit,
    private val onFulfilledClick: (Any?) -> Unit,
    private val onPostponeClick: (Any?) -> Unit,
    private val onArchiveClick: (Any?) -> Unit,
    private val contentDescription: String,
    private val content: @Composable () -> Unit,
    private val onLongClick: (Any?) -> Unit,
    private val isSelected: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Arguments are passed by position in constructor order. Several share a type (String,
        // (Any?) -> Unit), so swapping two would still compile but wire the wrong value or
        // callback.
        RegretItem(
            regret,
            title,
            subtitle,
            onItemClick,
            onEditClick,
            onDeleteClick,
            onFulfilledClick,
            onPostponeClick,
            onArchiveClick,
            contentDescription,
            content,
            onLongClick,
            isSelected,
        )
    }
}
