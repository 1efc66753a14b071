package com.example.regretify.viewmodel

/**
 * createSuccess stays true until consumeSuccessEvent resets it.
 */
data class CreateRegretState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val createSuccess: Boolean = false // Used as a one-time success event
)
