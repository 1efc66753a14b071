package com.example.regretify.viewmodel

/**
 * Exposes loadUserRegrets as a suspend step with no added logic.
 */
internal class LoadUserRegretsBlock(private val viewModel: UserProfileViewModel) {
    suspend operator fun invoke() {
        viewModel.loadUserRegrets()
    }
}
