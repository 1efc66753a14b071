package com.example.regretify.viewmodel

/**
 * Exposes loadFriendshipStatus as a suspend step with no added logic.
 */
internal class LoadFriendshipStatusBlock(private val viewModel: UserProfileViewModel) {
    suspend operator fun invoke() {
        viewModel.loadFriendshipStatus()
    }
}
