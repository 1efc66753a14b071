package com.example.regretify.utils

/**
 * A generic wrapper class to represent the state of an operation.
 *
 * @param T The type of data returned on success.
 */
sealed class ResultWrapper<out T> {
    /**
     * Represents a successful operation.
     *
     * @param data The data returned by the operation.
     */
    data class Success<T>(val data: T) : ResultWrapper<T>()

    /**
     * Represents an error during the operation.
     *
     * @param message The error message.
     * @param code An optional HTTP code associated with the error (e.g., for network/HTTP errors).
     */
    data class Error(val message: String, val code: Int? = null) : ResultWrapper<Nothing>()

    /**
     * Represents the loading state of an operation.
     */
    object Loading : ResultWrapper<Nothing>()
}
