/*
 * Wraps one comment with its child reply nodes and depth, forming a recursive comment tree.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Comment

data class CommentNode(
    val comment: Comment,
    val replies: List<CommentNode>,
    val depth: Int
)
