package com.example.regretify.viewmodel

import android.util.Log
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update

// Collects socket updates for the regret shown and puts them into the state
internal class RegretUpdatedLambda(
    private val viewModel: RegretDetailViewModel,
) {
    /**
     * Runs until the socket flow ends or the caller is cancelled; the socket's full regret
     * replaces the shown one, reactions included.
     */
    public suspend operator fun invoke() {
        viewModel.socketIoManager.updatedRegretFlow.filter {
            it.id == viewModel.regretId
        }.collect { updatedRegret ->
            Log.d(viewModel.TAG, "Socket: Processing update for THIS regret (${viewModel.regretId})")
            viewModel._uiState.update {
                it.copy(
                    regret = updatedRegret,
                )
            }
        }
    }
}
