package com.example.regretify.viewmodel

import com.example.regretify.models.domain.RegretFeedItem
import com.example.regretify.models.dto.ReactionSocketPayload
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Simplified collector for reaction payloads
private class ReactionPayloadCollector(private val viewModel: com.example.regretify.viewmodel.FeedViewModel) : FlowCollector<ReactionSocketPayload> {
    override suspend fun emit(payload: ReactionSocketPayload) {
        // A payload for a regret that is not in the feed is dropped.
        viewModel._feedState.update { currentState ->
            currentState.copy(
                displayItems = currentState.displayItems.map { item ->
                    if (item is RegretFeedItem && item.regret.id == payload.regretId) {
                        // Only the reactions come from the payload. Every other field keeps the
                        // value already in the feed.
                        val updatedRegret = item.regret.copy(reactions = viewModel.mapReactionDtoToDomain(payload.reactions))
                        RegretFeedItem(updatedRegret)
                    } else item
                }
            )
        }
    }
}
