/*
 * Request body holding one username string for the username check.
 */
package com.example.regretify.models.dto

data class CheckUsernameRequest(
    val username: String
)
