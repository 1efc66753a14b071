/*
 * Declares TokenManager as an empty class with no state or methods.
 */
package com.example.regretify.utils

class TokenManager()
