/*
 * Carries a single regret identifier as the payload of a bookmark request.
 */
package com.example.regretify.models.domain

data class BookmarkRequest(val regretId: String)
