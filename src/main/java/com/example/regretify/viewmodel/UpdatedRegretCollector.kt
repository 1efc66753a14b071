package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.RegretFeedItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Simplified collector for updated regrets
private class UpdatedRegretCollector(private val viewModel: com.example.regretify.viewmodel.FeedViewModel) : FlowCollector<Regret> {
    override suspend fun emit(updatedRegretDomain: Regret) {
        viewModel._feedState.update { currentState ->
            currentState.copy(displayItems = currentState.displayItems.map { item ->
                if (item is RegretFeedItem && item.regret.id == updatedRegretDomain.id) {
                    // The item is replaced where it stands, so its position is kept. An id that is
                    // not in the feed never adds an item.
                    RegretFeedItem(updatedRegretDomain)
                } else {
                    item
                }
            })
        }
    }
}
