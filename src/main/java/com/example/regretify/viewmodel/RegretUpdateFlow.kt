package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Regret
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filtering starts only when collected, and each collector gets its own filter.
 */
class RegretUpdateFlow(
    private val upstream: Flow<Regret>,
    private val viewModel: RegretDetailViewModel
) : Flow<Regret> {
    override suspend fun collect(collector: FlowCollector<Regret>) {
        upstream.collect(RegretUpdateFilter(collector, viewModel))
    }
}
