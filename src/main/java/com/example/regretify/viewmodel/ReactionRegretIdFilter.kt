package com.example.regretify.viewmodel

import com.example.regretify.models.dto.ReactionSocketPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call wraps its collector, so only payloads for the shown regret pass.
 */
public class ReactionRegretIdFilter(
    private val source: Flow<ReactionSocketPayload>,
    private val viewModel: RegretDetailViewModel,
) : Flow<ReactionSocketPayload> {
    override suspend fun collect(collector: FlowCollector<ReactionSocketPayload>) {
        source.collect(ReactionRegretIdFilterCollector(collector, viewModel))
    }
}
