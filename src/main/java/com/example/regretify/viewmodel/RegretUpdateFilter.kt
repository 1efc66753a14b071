package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Regret
import kotlinx.coroutines.flow.FlowCollector

class RegretUpdateFilter(
    private val collector: FlowCollector<Regret>,
    private val viewModel: RegretDetailViewModel
) : FlowCollector<Regret> {
    // Passes on only updates for the view model's regret
    override suspend fun emit(value: Regret) {
        // Matches on the regret's own id, read per update rather than captured once.
        if (value.id == viewModel.regretId) {
            collector.emit(value)
        }
    }
}
