package com.example.regretify.viewmodel

/**
 * Makes the same loadUserRepliedRegrets call as LoadUserRepliedRegretsBlock.
 */
internal class LoadRepliesJobBlock(private val viewModel: UserProfileViewModel) {
    suspend operator fun invoke() {
        viewModel.loadUserRepliedRegrets()
    }
}
