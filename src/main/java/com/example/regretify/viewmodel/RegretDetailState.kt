package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Comment
import com.example.regretify.models.domain.Regret

/**
 * Data class to hold the UI state for the Regret Detail screen.
 */
data class RegretDetailState(
    val isLoadingRegret: Boolean = true,
    val isLoadingComments: Boolean = true,
    val regret: Regret? = null,
    val comments: List<Comment> = emptyList(), // Flat list of comments
    val structuredComments: List<CommentNode> = emptyList(), // Comments arranged as a tree
    val userReaction: String? = null, // The current user's reaction, if any
    val isLoadingUserReaction: Boolean = true, // Loading state for reaction
    val error: String? = null,
    val commentInputText: String = "", // Text for the top-level comment input field
    val isPostingComment: Boolean = false, // Loading state for posting a top-level comment
    val postCommentError: String? = null, // Error message specifically for posting a comment
    val regretDeleted: Boolean = false, // Set once the regret has been deleted
    // --- Reply input ---
    val replyingToComment: Comment? = null, // The comment the user is currently replying to
    val replyInputText: String = "",      // Text for the reply input field
    val isPostingReply: Boolean = false,    // Loading state specifically for posting replies
    val postReplyError: String? = null, // Error message specifically for posting replies
    // --- Bookmark fields ---
    val isBookmarked: Boolean = false,             // Is this regret bookmarked by current user?
    val isLoadingBookmarkStatus: Boolean = true    // Loading state for bookmark status
)
