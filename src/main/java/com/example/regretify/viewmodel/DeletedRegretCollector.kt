package com.example.regretify.viewmodel

import com.example.regretify.models.domain.RegretFeedItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Simplified collector for deleted regrets
private class DeletedRegretCollector(private val viewModel: com.example.regretify.viewmodel.FeedViewModel) : FlowCollector<String> {
    override suspend fun emit(deletedId: String) {
        // Drops every regret item with this id and keeps items of other kinds. An unknown id
        // leaves the list as it was.
        viewModel._feedState.update { currentState ->
            currentState.copy(displayItems = currentState.displayItems.filterNot { it is RegretFeedItem && it.regret.id == deletedId })
        }
    }
}
