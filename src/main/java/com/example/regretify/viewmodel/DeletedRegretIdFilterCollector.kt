package com.example.regretify.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the deleted id of the regret shown
public class DeletedRegretIdFilterCollector(
    private val downstream: FlowCollector<String>,
    private val viewModel: RegretDetailViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The shown id is read from the view model on every emission, not captured once.
        if (value == viewModel.regretId) {
            downstream.emit(value)
        }
    }
}
