package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.RegretFeedItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Helper classes or internal functions for handling collection
private class NewRegretCollector(private val viewModel: com.example.regretify.viewmodel.FeedViewModel) : FlowCollector<Regret> {
    override suspend fun emit(newRegretDomain: Regret) {
        // update reruns this lambda if another collector changes the state first, so it must stay
        // free of side effects.
        viewModel._feedState.update { currentState ->  // Operate directly on currentState
            val newItem = RegretFeedItem(newRegretDomain)
            // Prepend only if the item is not already in the feed
            if (currentState.displayItems.none { it.displayItemId == newItem.displayItemId }) {
                // The new item goes to the front. A repeated id leaves the state unchanged, so a
                // duplicate emission does nothing.
                currentState.copy(
                    displayItems = listOf(newItem) + currentState.displayItems
                )
            } else {
                currentState // No change
            }
        }
    }
}
