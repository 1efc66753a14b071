package com.example.regretify.viewmodel

import android.util.Log
import com.example.regretify.models.domain.Regret
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RegretUpdateCollector(
    private val viewModel: RegretDetailViewModel
) : FlowCollector<Regret> {
    override suspend fun emit(updatedRegret: Regret) {
        Log.d(viewModel.TAG, "Socket: Received update for this regret")
        // Replaces the whole regret, including commentsCount, so locally counted increments are
        // overwritten.
        viewModel._uiState.update { it.copy(regret = updatedRegret) }
    }
}
