package com.example.regretify.viewmodel

// Collects socket reaction updates of the regret shown
internal class ReactionUpdatesLambda(
    private val viewModel: RegretDetailViewModel,
) {
    /**
     * Suspends until the reaction flow ends or the caller is cancelled.
     */
    public suspend operator fun invoke() {
        ReactionRegretIdFilter(viewModel.socketIoManager.updatedReactionsFlow, viewModel)
            .collect(ReactionUpdateCollector(viewModel))
    }
}
