package com.example.regretify.viewmodel

import android.util.Log
import com.example.regretify.models.dto.ReactionSocketPayload
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Puts reaction updates for the regret shown into the state
internal class ReactionUpdateCollector(
    private val viewModel: RegretDetailViewModel,
) : FlowCollector<ReactionSocketPayload> {
    public override suspend fun emit(`value`: ReactionSocketPayload) {
        Log.d(viewModel.TAG, "Socket: Received reaction update for THIS regret (${viewModel.regretId})")
        val currentRegret = viewModel._uiState.value.regret
        // Reactions only go into an already loaded regret; an update that arrives before the
        // details load is dropped, not kept for later.
        if (currentRegret != null) {
            val updatedReactionsDomain = viewModel.mapReactionDtoToDomain(value.reactions)
            // Only the reactions change; other fields come from the regret read above.
            viewModel._uiState.update {
                it.copy(
                    regret = currentRegret.copy(
                        reactions = updatedReactionsDomain,
                    ),
                )
            }
        } else {
            Log.w(viewModel.TAG, "Received reaction update but regret details not loaded yet.")
        }
    }
}
