package com.example.regretify.viewmodel

/**
 * Exposes loadUserRepliedRegrets as a suspend step with no added logic.
 */
internal class LoadUserRepliedRegretsBlock(private val viewModel: UserProfileViewModel) {
    suspend operator fun invoke() {
        viewModel.loadUserRepliedRegrets()
    }
}
