package com.example.regretify.viewmodel

import android.util.Log
import com.example.regretify.models.dto.ReactionSocketPayload
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Applies socket reaction updates to this profile's authored and replied regret lists.
 */
internal class ReactionSocketCollector(private val viewModel: UserProfileViewModel) : FlowCollector<ReactionSocketPayload> {
    override suspend fun emit(payload: ReactionSocketPayload) {
        val regretId = payload.regretId
        Log.d(viewModel.TAG, "Socket: Received reaction update for $regretId on profile ${viewModel.viewedUserId}")

        // Only update when the regret is shown in one of this profile's lists
        val isRelevant = viewModel._uiState.value.userRegrets.any { it.id == regretId } ||
                viewModel._uiState.value.userRepliedRegrets.any { it.id == regretId }

        if (isRelevant) {
            // update can rerun this lambda on concurrent writes, so ids are matched again against
            // the latest lists.
            viewModel._uiState.update { state ->
                state.copy(
                    userRegrets = state.userRegrets.map { regret ->
                        if (regret.id == regretId) {
                            // Payload reactions replace the existing ones outright instead of
                            // merging.
                            regret.copy(reactions = viewModel.mapReactionDtoToDomain(payload.reactions))
                        } else regret
                    },
                    userRepliedRegrets = state.userRepliedRegrets.map { regret ->
                        if (regret.id == regretId) {
                            // A regret present in both lists is updated in both.
                            regret.copy(reactions = viewModel.mapReactionDtoToDomain(payload.reactions))
                        } else regret
                    }
                )
            }
        } else {
            Log.d(viewModel.TAG, "Socket: Reaction update for $regretId is not relevant to this profile view.")
        }
    }
}
