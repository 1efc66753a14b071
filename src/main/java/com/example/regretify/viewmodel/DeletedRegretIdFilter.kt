package com.example.regretify.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call wraps its collector so only the shown regret's id passes.
 */
public class DeletedRegretIdFilter(
    private val source: Flow<String>,
    private val viewModel: RegretDetailViewModel,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(DeletedRegretIdFilterCollector(collector, viewModel))
    }
}
