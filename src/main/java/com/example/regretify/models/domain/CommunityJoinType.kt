/*
 * Lists the three ways a community may be joined: OPEN, REQUEST or UNKNOWN.
 */
package com.example.regretify.models.domain

enum class CommunityJoinType {
    OPEN,
    REQUEST,
    UNKNOWN;
}
