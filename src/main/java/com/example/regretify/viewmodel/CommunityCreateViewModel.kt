/*
 * Holds the form for creating a community in one StateFlow and sends it through
 * CommunityRepository. Each field setter copies its new value into the state and clears any shown
 * error. createCommunity checks the fields, then starts a coroutine that marks loading, calls the
 * repository, and writes either the new community's id or the error message back into the same
 * state.
 */
package com.example.regretify.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.regretify.models.domain.CommunityJoinType
import com.example.regretify.repository.CommunityRepository
import com.example.regretify.utils.ResultWrapper

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CommunityCreateViewModel(
    private val communityRepository: CommunityRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CommunityCreateState())
    val uiState: StateFlow<CommunityCreateState> = _uiState.asStateFlow()

    fun onNameChange(newName: String) {
        _uiState.update { it.copy(name = newName, error = null) }
    }

    fun onDescriptionChange(newDescription: String) {
        _uiState.update { it.copy(description = newDescription, error = null) }
    }

    fun onJoinTypeChange(newJoinType: CommunityJoinType) {
        _uiState.update { it.copy(joinType = newJoinType, error = null) }
    }

    fun createCommunity() {
        // The snapshot is taken before launching, so the request sends the values from the moment
        // of the call, even if fields are edited while it runs.
        val currentState = _uiState.value
        // isBlank also rejects whitespace-only input, so a name of "   " never reaches the
        // repository.
        if (currentState.name.isBlank() || currentState.description.isBlank()) {
            _uiState.update { it.copy(error = "Name and description cannot be empty.") }
            return
        }

        viewModelScope.launch {
            // Resetting the success fields here keeps a result from an earlier creation from being
            // read as the outcome of this one.
            _uiState.update { it.copy(isLoading = true, error = null, createSuccess = false, createdCommunityId = null) }
            // Any join type other than REQUEST is sent as "open".
            val joinTypeString = when (currentState.joinType) {
                CommunityJoinType.REQUEST -> "request"
                else -> "open"
            }
            val result =
                communityRepository.createCommunity(
                    name = currentState.name,
                    description = currentState.description,
                    joinType = joinTypeString
                )
            when (result) {
                is ResultWrapper.Success -> {
                    // Only name and description are reset; joinType keeps its last choice.
                    // createSuccess and createdCommunityId stay set until consumeSuccessEvent.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            createSuccess = true,
                            name = "",
                            description = "",
                            createdCommunityId = result.data.id
                        )
                    }
                }

                is ResultWrapper.Error -> {
                    // Name and description are kept on error, so the user can retry without
                    // retyping them.
                    _uiState.update { it.copy(isLoading = false, error = result.message) }
                }

                else -> {
                    // Any other result only ends loading, setting neither an error nor success.
                    _uiState.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun consumeSuccessEvent() {
        _uiState.update { it.copy(createSuccess = false, createdCommunityId = null) }
    }
}
