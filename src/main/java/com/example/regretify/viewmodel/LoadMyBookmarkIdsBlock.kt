package com.example.regretify.viewmodel

/**
 * Exposes loadMyBookmarkIds as a suspend step with no added logic.
 */
internal class LoadMyBookmarkIdsBlock(private val viewModel: UserProfileViewModel) {
    suspend operator fun invoke() {
        viewModel.loadMyBookmarkIds()
    }
}
