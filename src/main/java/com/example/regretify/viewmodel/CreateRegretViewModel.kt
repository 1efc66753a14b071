/*
 * Backs a form that creates a regret or edits an existing one. The text, category and year are
 * kept as separate raw string StateFlows, while loading, error and success status live in
 * CreateRegretState. Given a regretId, init fills the fields from the stored regret, and the
 * change handlers overwrite them as the user types. submitRegret checks the text, turns the
 * optional fields into nullable values and sends them to the repository. The UI reacts to
 * createSuccess and then calls consumeSuccessEvent.
 */
package com.example.regretify.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.repository.RegretRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * With a regretId it edits that regret instead: the fields are loaded from it, and submitRegret
 * saves them with editRegret; createSuccess then marks the finished save.
 */
class CreateRegretViewModel(
    private val regretRepository: RegretRepository,
    private val regretId: String? = null
) : ViewModel() {

    private val _uiState = MutableStateFlow(CreateRegretState())
    val uiState: StateFlow<CreateRegretState> = _uiState.asStateFlow()

    /**
     * Holds exactly what the user typed, untrimmed; trimming happens only on the copy sent in
     * submitRegret.
     */
    private val _regretText = MutableStateFlow("")
    val regretText: StateFlow<String> = _regretText.asStateFlow()

    private val _category = MutableStateFlow("")
    val category: StateFlow<String> = _category.asStateFlow()

    private val _year = MutableStateFlow("")
    val year: StateFlow<String> = _year.asStateFlow()

    init {
        // Only edit mode fetches anything; in create mode all three fields start as empty strings.
        if (regretId != null) loadRegret(regretId)
    }

    private fun loadRegret(id: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            // A successful load overwrites the fields, so anything typed before it finishes is
            // replaced. A failed load leaves them empty and shows the error.
            when (val result = regretRepository.getRegretDetails(id)) {
                is ResultWrapper.Success -> {
                    _regretText.value = result.data.text
                    // A missing category or year becomes an empty string so the field shows blank;
                    // a year of 2019 becomes "2019".
                    _category.value = result.data.category ?: ""
                    _year.value = result.data.year?.toString() ?: ""
                    _uiState.update { it.copy(isLoading = false) }
                }
                is ResultWrapper.Error -> _uiState.update { it.copy(isLoading = false, error = result.message) }
                is ResultWrapper.Loading -> Unit
            }
        }
    }

    // --- Event Handlers ---

    fun onRegretTextChange(text: String) {
        _regretText.value = text
    }

    fun onCategoryChange(text: String) {
        _category.value = text
    }

    fun onYearChange(text: String) {
        // We'll parse it to Int on submit, so keep as string
        _year.value = text
    }

    fun submitRegret() {
        // Whitespace-only text such as "   " trims to empty and is rejected at once, before any
        // coroutine starts or isLoading changes.
        val currentText = regretText.value.trim()
        if (currentText.isEmpty()) {
            _uiState.update { it.copy(error = "Regret text cannot be empty.") }
            return
        }

        viewModelScope.launch {
            // createSuccess is reset here so a true value left from an earlier save cannot look
            // like the result of this one.
            _uiState.update { it.copy(isLoading = true, error = null, createSuccess = false) }

            // Prepare optional fields
            val categoryToSend = category.value.trim().takeIf { it.isNotEmpty() }
            // "2019 " becomes 2019, but "" or "19x" becomes null, so a non-numeric year is sent as
            // absent rather than reported as an error.
            val yearToSend = year.value.trim().toIntOrNull()

            // regretId is fixed at construction, so one instance either always edits that regret
            // or always creates new ones.
            when (val result = if (regretId != null) regretRepository.editRegret(regretId, currentText, categoryToSend, yearToSend) else regretRepository.createRegret(
                text = currentText,
                category = categoryToSend,
                year = yearToSend
            )) {
                is ResultWrapper.Success -> {
                    // The form fields are not cleared on success; they keep the submitted values.
                    _uiState.update { it.copy(isLoading = false, createSuccess = true) }
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isLoading = false, error = result.message) }
                }
                is ResultWrapper.Loading -> Unit
            }
        }
    }

    /**
     * Resets the success event once it has been handled.
     */
    fun consumeSuccessEvent() {
        // Leaves isLoading and error as they are.
        _uiState.update { it.copy(createSuccess = false) }
    }

    /**
     * Clears the error message from the UI state.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

}
