/*
 * Request body of two required strings, name and username.
 */
package com.example.regretify.models.dto

data class CompleteProfileRequest(val name: String, val username: String)
