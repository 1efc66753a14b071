/*
 * Three-valued follow status, with UNKNOWN alongside following and not-following.
 */
package com.example.regretify.viewmodel

enum class FollowStatus { FOLLOWING, NOT_FOLLOWING, UNKNOWN }
