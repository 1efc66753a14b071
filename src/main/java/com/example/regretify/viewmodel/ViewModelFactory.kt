/*
 * Builds every screen's ViewModel from the repositories held by the application object, plus a map
 * of per-screen ids supplied when the factory is built. The Android ViewModel machinery calls
 * create with the requested class, and the matching branch pulls the repositories it needs from
 * lazy fields. Each lazy field reads its repository from the application on first use, then reuses
 * it. Ids such as regretId, userId, recipientId, conversationId and communityId come from params,
 * and for some screens a missing id ends in an IllegalArgumentException instead of a ViewModel.
 */
package com.example.regretify.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.example.regretify.RegretifyApplication
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.BookmarkRepository
import com.example.regretify.repository.CommentRepository
import com.example.regretify.repository.CommunityRepository
import com.example.regretify.repository.ConversationRepository
import com.example.regretify.repository.FriendRepository
import com.example.regretify.repository.GroupMessageRepository
import com.example.regretify.repository.MembershipRepository
import com.example.regretify.repository.NotificationRepository
import com.example.regretify.repository.ReactionRepository
import com.example.regretify.repository.RegretRepository
import com.example.regretify.repository.SearchRepository
import com.example.regretify.repository.UserRepository
import com.example.regretify.ui.theme.screens.onboarding.OnboardingViewModel

/**
 * The params map is fixed for the life of the factory, so a factory built with regretId "r1" hands
 * "r1" to every ViewModel it creates that reads regretId.
 */
class ViewModelFactory(
    private val application: RegretifyApplication,
    private val params: Map<String, Any?> = emptyMap()
) : ViewModelProvider.Factory {

    /**
     * Each repository field is resolved once per factory on first access, so a factory that only
     * ever creates AuthViewModel never touches the other repositories on the application.
     */
    private val authRepository: AuthRepository by lazy { application.authRepository }
    private val regretRepository: RegretRepository by lazy { application.regretRepository }
    /**
     * SocketIoManager is used here as a value of its own type, so this field holds that single
     * object rather than a per-factory instance.
     */
    private val socketIoManager: SocketIoManager by lazy { SocketIoManager }
    private val commentRepository: CommentRepository by lazy { application.commentRepository }
    private val userRepository: UserRepository by lazy { application.userRepository }
    private val reactionRepository: ReactionRepository by lazy { application.reactionRepository }
    private val bookmarkRepository: BookmarkRepository by lazy { application.bookmarkRepository }
    private val friendRepository: FriendRepository by lazy { application.friendRepository }
    private val searchRepository: SearchRepository by lazy { application.searchRepository }
    private val conversationRepository: ConversationRepository by lazy { application.conversationRepository }
    private val notificationRepository: NotificationRepository by lazy { application.notificationRepository }
    private val communityRepository: CommunityRepository by lazy { application.communityRepository }
    private val membershipRepository: MembershipRepository by lazy { application.membershipRepository }
    private val groupMessageRepository: GroupMessageRepository by lazy { application.groupMessageRepository }

    /**
     * The casts to T are unchecked because T is erased at runtime; each one relies on its branch
     * guard having matched the requested class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tried top to bottom and the first match wins; isAssignableFrom is also true
        // when modelClass is a supertype of the listed class, so a request for a shared supertype
        // is answered by the earliest branch whose class extends it.
        return when {
            modelClass.isAssignableFrom(OnboardingViewModel::class.java) -> {
                OnboardingViewModel(application.userPreferences) as T
            }
            modelClass.isAssignableFrom(AuthViewModel::class.java) -> {
                AuthViewModel(authRepository) as T
            }
            // A null id leaves the ViewModel in create mode; "as? String" also turns a non-String
            // value under this key into null rather than failing.
            modelClass.isAssignableFrom(CreateRegretViewModel::class.java) -> {
                // With a regretId the same ViewModel edits that regret (EditRegretScreen).
                CreateRegretViewModel(regretRepository, params["regretId"] as? String) as T
            }
            modelClass.isAssignableFrom(ProfileViewModel::class.java) -> {
                ProfileViewModel(userRepository, authRepository, reactionRepository, bookmarkRepository,socketIoManager) as T
            }
            modelClass.isAssignableFrom(SearchViewModel::class.java) -> {
                SearchViewModel(searchRepository) as T
            }
            modelClass.isAssignableFrom(EditProfileViewModel::class.java) -> {
                EditProfileViewModel(userRepository, authRepository) as T
            }
            modelClass.isAssignableFrom(FeedViewModel::class.java) -> {
                FeedViewModel(regretRepository, socketIoManager, authRepository, reactionRepository, bookmarkRepository, userRepository, friendRepository) as T
            }
            modelClass.isAssignableFrom(RegretDetailViewModel::class.java) -> {
                // Either a missing key or a value that is not a String gives null here, and both
                // cases raise the exception instead of building a ViewModel without an id.
                val regretId = params["regretId"] as? String
                    ?: throw IllegalArgumentException("Missing regretId parameter for RegretDetailViewModel")
                RegretDetailViewModel(regretId, regretRepository, commentRepository, socketIoManager, reactionRepository, bookmarkRepository) as T
            }
            modelClass.isAssignableFrom(UserProfileViewModel::class.java) -> {
                val userId = params["userId"] as? String
                    ?: throw IllegalArgumentException("Missing userId parameter for UserProfileViewModel")
                UserProfileViewModel(userId, userRepository, authRepository, reactionRepository, socketIoManager, bookmarkRepository, friendRepository) as T
            }
            modelClass.isAssignableFrom(BookmarksViewModel::class.java) -> {
                BookmarksViewModel(bookmarkRepository, reactionRepository) as T
            }
            modelClass.isAssignableFrom(FriendsViewModel::class.java) -> {
                FriendsViewModel(friendRepository, userRepository, authRepository) as T
            }
            
            // Conversations List & Chat ViewModels
            modelClass.isAssignableFrom(ConversationsListViewModel::class.java) -> {
                ConversationsListViewModel(conversationRepository, socketIoManager) as T
            }
            modelClass.isAssignableFrom(ChatViewModel::class.java) -> {
                // Unlike the other id-based screens, chat accepts either id alone, and both may be
                // passed together; each is forwarded as given, nulls included.
                val recipientId = params["recipientId"] as? String
                val conversationId = params["conversationId"] as? String
                // Only the case where neither id resolves to a String is rejected.
                if (recipientId == null && conversationId == null) {
                    throw IllegalArgumentException("Need recipientId or conversationId for ChatViewModel")
                }
                ChatViewModel(recipientId, conversationId, conversationRepository, socketIoManager, authRepository, userRepository) as T
            }
            
            // Notification ViewModel
            modelClass.isAssignableFrom(NotificationViewModel::class.java) -> {
                // The socket manager here is read straight from the application, not through the
                // lazy socketIoManager field used by the other branches.
                NotificationViewModel(notificationRepository, application.socketIoManager, authRepository) as T
            }
            
            // Community ViewModels
            modelClass.isAssignableFrom(CommunityListViewModel::class.java) -> {
                CommunityListViewModel(communityRepository, searchRepository) as T
            }
            modelClass.isAssignableFrom(CommunityCreateViewModel::class.java) -> {
                CommunityCreateViewModel(communityRepository) as T
            }
            modelClass.isAssignableFrom(CommunityDetailViewModel::class.java) -> {
                // CommunityDetailViewModel and GroupChatViewModel read the same communityId key,
                // so one params map can serve both screens of a community.
                val communityId = params["communityId"] as? String
                    ?: throw IllegalArgumentException("Missing communityId parameter for CommunityDetailViewModel")
                CommunityDetailViewModel(communityId, communityRepository, membershipRepository, authRepository) as T
            }
            // Group Chat ViewModel
            modelClass.isAssignableFrom(GroupChatViewModel::class.java) -> {
                val communityId = params["communityId"] as? String
                    ?: throw IllegalArgumentException("Missing communityId parameter for GroupChatViewModel")
                GroupChatViewModel(communityId, groupMessageRepository, socketIoManager, authRepository) as T
            }
            
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}

/**
 * Unlike the constructor, which defaults params to an empty map, this helper requires the caller
 * to pass the map explicitly.
 */
fun createViewModelFactory(
    app: RegretifyApplication,
    params: Map<String, Any?>
): ViewModelFactory {
    return ViewModelFactory(app, params)
}
