/*
 * Lists the membership states a screen can show, including loading and error.
 */
package com.example.regretify.viewmodel

enum class MembershipUiStatus {
    NOT_MEMBER, PENDING_APPROVAL, MEMBER, ADMIN, LOADING, ERROR, BLOCKED
}
