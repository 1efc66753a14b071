package com.example.regretify.viewmodel

internal class NewCommentsObserver(
    private val viewModel: RegretDetailViewModel
) {
    /**
     * Suspends until the socket flow completes, handling only this regret's comments.
     */
    suspend fun observe() {
        RegretCommentFlow(viewModel.socketIoManager.newCommentFlow, viewModel)
            .collect(NewCommentCollector(viewModel))
    }
}
