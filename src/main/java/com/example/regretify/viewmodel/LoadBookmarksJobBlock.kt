package com.example.regretify.viewmodel

/**
 * Makes the same loadMyBookmarkIds call as LoadMyBookmarkIdsBlock.
 */
internal class LoadBookmarksJobBlock(private val viewModel: UserProfileViewModel) {
    suspend operator fun invoke() {
        viewModel.loadMyBookmarkIds()
    }
}
