/*
 * Body for a comment on a regret; parentId is null unless a value is given.
 */
package com.example.regretify.models.dto

data class CreateCommentRequest(
    val regretId: String,
    val text: String,
    val parentId: String? = null,
)
