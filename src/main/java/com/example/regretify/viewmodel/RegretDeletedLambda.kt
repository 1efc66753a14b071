package com.example.regretify.viewmodel

// Collects socket deletions of the regret shown
internal class RegretDeletedLambda(
    private val viewModel: RegretDetailViewModel,
) {
    /**
     * Ids of other regrets are dropped before reaching the collector.
     */
    public suspend operator fun invoke() {
        DeletedRegretIdFilter(viewModel.socketIoManager.deletedRegretIdFlow, viewModel)
            .collect(RegretDeletedCollector(viewModel))
    }
}
