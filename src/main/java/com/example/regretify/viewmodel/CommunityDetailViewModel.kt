package com.example.regretify.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.CommunityRepository
import com.example.regretify.repository.MembershipRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Screen state for the single community given by communityId. Loading starts from init, so the
 * first uiState a collector sees may still be the defaults.
 */
class CommunityDetailViewModel(
    private val communityId: String,
    private val communityRepository: CommunityRepository,
    private val membershipRepository: MembershipRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val TAG = "CommunityDetailVM"

    private val _uiState = MutableStateFlow(CommunityDetailState())
    val uiState: StateFlow<CommunityDetailState> = _uiState.asStateFlow()

    init {
        loadInitialData()
    }

    fun loadInitialData() {
        viewModelScope.launch {
            // A reload clears both the general and the action error before anything is fetched.
            _uiState.update { it.copy(isLoadingCommunity = true, actionError = null, generalError = null) }

            // 1. Get current user ID
            val userResult = authRepository.getCurrentUserProfile()
            // Any non-Success result, not only an Error, is treated as no current user.
            val currentUserId = when (userResult) {
                is ResultWrapper.Success -> userResult.data.id
                else -> null // Not logged in or error fetching user
            }
            _uiState.update { it.copy(currentUserId = currentUserId) }

            // 2. Fetch community details
            val communityResult = communityRepository.getCommunityDetails(communityId)
            if (communityResult is ResultWrapper.Success) {
                val community = communityResult.data
                _uiState.update { it.copy(isLoadingCommunity = false, community = community) }

                // 3. If logged in, check membership status
                currentUserId?.let {
                    // Runs inside the same coroutine after isLoadingCommunity has gone false, so the page
                    // shows while only the action status is LOADING. The membership queries use
                    // the loaded community's id, not the constructor id.
                    checkMembershipStatus(it, community.id)
                } ?: run {
                    // A missing user id, whether logged out or from a failed profile fetch, means
                    // no membership query is made, and the user is shown as a non-member; the
                    // member list still loads, as for any non-member.
                    _uiState.update { it.copy(membershipStatus = MembershipUiStatus.NOT_MEMBER) }
                    loadMembers()
                }

            } else if (communityResult is ResultWrapper.Error) {
                _uiState.update { it.copy(isLoadingCommunity = false, generalError = communityResult.message) }
            }
        }
    }

    private suspend fun checkMembershipStatus(userId: String, commId: String) {
        _uiState.update { it.copy(membershipStatus = MembershipUiStatus.LOADING) } // Show loading for action status
        // Membership is found by scanning the full member list for the user id. loadMembers then
        // fetches the same list again to fill the display.
        val membersResult = communityRepository.getCommunityMembers(commId)
        if (membersResult is ResultWrapper.Success) {
            val existingMember = membersResult.data.find { it.user.id == userId }
            if (existingMember != null) {
                // Exact, case-sensitive match on the role string. Any other role counts as a plain
                // member.
                val isAdmin = existingMember.role == "admin"
                _uiState.update {
                    it.copy(
                        membershipStatus = if (isAdmin) MembershipUiStatus.ADMIN else MembershipUiStatus.MEMBER,
                        isCurrentUserAdmin = isAdmin
                    )
                }
                if (isAdmin) loadPendingRequests()
                loadMembers() // Load members if user is a member/admin
            } else {
                // Not a member, check if there's a pending request by this user
                 val pendingResult = membershipRepository.getPendingRequests(commId)
                 // A failed pending-request lookup is treated the same as having no pending
                 // request, so the user sees NOT_MEMBER.
                 if (pendingResult is ResultWrapper.Success && pendingResult.data.any {pr -> pr.user.id == userId}) {
                     _uiState.update { it.copy(membershipStatus = MembershipUiStatus.PENDING_APPROVAL) }
                 } else {
                    _uiState.update { it.copy(membershipStatus = MembershipUiStatus.NOT_MEMBER) }
                 }
                loadMembers() // Load members even if not a member to display them
            }
        } else {
            // Also sets the general error, not just the action status.
            _uiState.update { it.copy(membershipStatus = MembershipUiStatus.ERROR, generalError = "Failed to check membership status") }
        }
    }

    fun loadMembers() {
        viewModelScope.launch {
            // Uses its own loading flag and reports failure through actionError, so a
            // failed member fetch never replaces the page with the general error.
            _uiState.update { it.copy(isLoadingMembers = true, actionError = null) }
            val result = communityRepository.getCommunityMembers(communityId)
            when (result) {
                is ResultWrapper.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoadingMembers = false,
                            members = result.data.map { dto ->
                                UiMember(
                                    id = dto.user.id,
                                    username = dto.user.username,
                                    avatar = dto.user.avatar,
                                    role = dto.role,
                                    joinedAt = dto.joinedAt
                                )
                            }
                        )
                    }
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isLoadingMembers = false, actionError = result.message) }
                }
                else -> {
                     _uiState.update { it.copy(isLoadingMembers = false) }
                }
            }
        }
    }

    fun loadPendingRequests() {
        // Reads the admin flag at call time, so it only does anything after checkMembershipStatus
        // (or an earlier state) has set isCurrentUserAdmin to true. Moving the loadPendingRequests
        // call in checkMembershipStatus above its state update would make this return early.
        if (!_uiState.value.isCurrentUserAdmin) return // Only load if admin
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingPendingRequests = true, actionError = null) }
            val result = membershipRepository.getPendingRequests(communityId)
            when (result) {
                is ResultWrapper.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoadingPendingRequests = false,
                            pendingRequests = result.data.map { dto ->
                                UiMember(
                                    id = dto.user.id,
                                    username = dto.user.username,
                                    avatar = dto.user.avatar,
                                    membershipId = dto.membershipId,
                                    requestedAt = dto.requestedAt
                                )
                            }
                        )
                    }
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isLoadingPendingRequests = false, actionError = result.message) }
                }
                 else -> {
                     _uiState.update { it.copy(isLoadingPendingRequests = false) }
                }
            }
        }
    }

    fun joinOrRequestToJoinCommunity() {
        viewModelScope.launch {
            _uiState.update { it.copy(membershipStatus = MembershipUiStatus.LOADING, actionError = null) }
            val result = membershipRepository.joinCommunity(communityId)
            when (result) {
                is ResultWrapper.Success -> {
                    // An unrecognised status string becomes ERROR and triggers no refresh.
                    val newStatus = when (result.data.status) {
                        "joined" -> MembershipUiStatus.MEMBER
                        "pending" -> MembershipUiStatus.PENDING_APPROVAL
                        else -> MembershipUiStatus.ERROR
                    }
                    _uiState.update { it.copy(membershipStatus = newStatus) }
                    // Only a direct join changes the member list. A pending request leaves it as
                    // it is.
                    if (newStatus == MembershipUiStatus.MEMBER) {
                        // Refresh community details and member list
                        refreshCommunityDetailsAndMembers()
                    }
                }
                is ResultWrapper.Error -> {
                    // On failure the status goes back to NOT_MEMBER, whatever it was before
                    // LOADING.
                    _uiState.update {
                        it.copy(
                            membershipStatus = MembershipUiStatus.NOT_MEMBER,
                            actionError = result.message
                        )
                    }
                }
                else -> _uiState.update { it.copy(membershipStatus = MembershipUiStatus.NOT_MEMBER) }
            }
        }
    }

    fun leaveCommunity() {
        viewModelScope.launch {
            _uiState.update { it.copy(membershipStatus = MembershipUiStatus.LOADING, actionError = null) }
            val result = membershipRepository.leaveCommunity(communityId)
            when (result) {
                is ResultWrapper.Success -> {
                    // Clearing the admin flag makes the later admin-only actions return early.
                    _uiState.update { it.copy(membershipStatus = MembershipUiStatus.NOT_MEMBER, isCurrentUserAdmin = false) }
                    refreshCommunityDetailsAndMembers()
                }
                is ResultWrapper.Error -> {
                    // The status was overwritten with LOADING at the start of leaveCommunity, so it
                    // is rebuilt from isCurrentUserAdmin. That flag still holds its pre-leave value
                    // because only the success branch clears it.
                    val previousStatus = if (_uiState.value.isCurrentUserAdmin) MembershipUiStatus.ADMIN else MembershipUiStatus.MEMBER
                    _uiState.update {
                        it.copy(
                            membershipStatus = previousStatus,
                            actionError = result.message
                        )
                    }
                }
                else -> {
                    // Restore the previous status
                    val previousStatus = if (_uiState.value.isCurrentUserAdmin) MembershipUiStatus.ADMIN else MembershipUiStatus.MEMBER
                    _uiState.update { it.copy(membershipStatus = previousStatus) }
                }
            }
        }
    }

    fun approveRequest(membershipId: String) {
        // The admin check runs before launching, so a non-admin call does nothing and never sets a
        // loading flag.
        if (!_uiState.value.isCurrentUserAdmin) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingPendingRequests = true, actionError = null) } // Use specific loading state
            val result = membershipRepository.approveJoinRequest(communityId, membershipId)
            when (result) {
                is ResultWrapper.Success -> {
                    // The success branch does not clear isLoadingPendingRequests itself.
                    // loadPendingRequests clears it when its own fetch ends.
                    loadPendingRequests() // Refresh the list
                    refreshCommunityDetailsAndMembers() // Also refresh main members list
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isLoadingPendingRequests = false, actionError = result.message) }
                }
                else -> _uiState.update { it.copy(isLoadingPendingRequests = false) }
            }
        }
    }

    fun rejectRequest(membershipId: String) {
        if (!_uiState.value.isCurrentUserAdmin) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingPendingRequests = true, actionError = null) } // Use specific loading state
            val result = membershipRepository.rejectJoinRequest(communityId, membershipId)
            when (result) {
                is ResultWrapper.Success -> {
                    // A rejection does not change membership, so only the pending list is
                    // refreshed.
                    loadPendingRequests() // Refresh the list
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isLoadingPendingRequests = false, actionError = result.message) }
                }
                 else -> _uiState.update { it.copy(isLoadingPendingRequests = false) }
            }
        }
    }

    /**
     * Launched as its own coroutine, so callers return before it finishes. Both requests run at
     * the same time. Each result is applied on its own, and a failure silently keeps the previous
     * community or member list.
     */
    private fun refreshCommunityDetailsAndMembers() {
        viewModelScope.launch {
            val communityDeferred = async { communityRepository.getCommunityDetails(communityId) }
            val membersDeferred = async { communityRepository.getCommunityMembers(communityId) }

            val communityResult = communityDeferred.await()
            val membersResult = membersDeferred.await()

            if (communityResult is ResultWrapper.Success) {
                _uiState.update { it.copy(community = communityResult.data) }
            }

            if (membersResult is ResultWrapper.Success) {
                 _uiState.update {
                    it.copy(
                        members = membersResult.data.map { dto ->
                            UiMember(
                                id = dto.user.id, username = dto.user.username,
                                avatar = dto.user.avatar, role = dto.role, joinedAt = dto.joinedAt
                            )
                        }
                    )
                }
            }
        }
    }

    fun clearActionError() {
        _uiState.update { it.copy(actionError = null) }
    }
    fun clearGeneralError() {
        _uiState.update { it.copy(generalError = null) }
    }
}
