package com.example.regretify.viewmodel

/**
 * Makes the same loadUserRegrets call as LoadUserRegretsBlock.
 */
internal class LoadRegretsJobBlock(private val viewModel: UserProfileViewModel) {
    suspend operator fun invoke() {
        viewModel.loadUserRegrets()
    }
}
