package com.example.regretify.viewmodel

import com.example.regretify.models.dto.ReactionSocketPayload
import kotlinx.coroutines.flow.FlowCollector

// Passes on only reaction updates of the regret shown
public class ReactionRegretIdFilterCollector(
    private val downstream: FlowCollector<ReactionSocketPayload>,
    private val viewModel: RegretDetailViewModel,
) : FlowCollector<ReactionSocketPayload> {
    override suspend fun emit(value: ReactionSocketPayload) {
        // Payloads for other regrets are dropped silently; the shown id is read on every emission.
        if (value.regretId == viewModel.regretId) {
            downstream.emit(value)
        }
    }
}
