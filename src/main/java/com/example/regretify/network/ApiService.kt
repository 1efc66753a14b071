/*
 * Declares the Retrofit contract for the app's backend, one suspend method per endpoint, covering
 * auth, regrets, reactions, comments, profiles, friends, conversations, notifications,
 * communities, bookmarks and search. Retrofit builds the implementation at runtime and fills in
 * each URL from @Path segments and @Query values, and the converter serializes each @Body object.
 * Every method returns Response<T>, so an HTTP error status comes back as a Response rather than
 * an exception, and callers must check isSuccessful and treat the body as nullable. No method
 * takes an auth header or token parameter.
 */
package com.example.regretify.network

import com.example.regretify.models.domain.AuthRequest
import com.example.regretify.models.domain.BookmarkRequest
import com.example.regretify.models.domain.ConversationDto
import com.example.regretify.models.dto.AuthResponse
import com.example.regretify.models.dto.BookmarkToggleResponse
import com.example.regretify.models.dto.CheckUsernameRequest
import com.example.regretify.models.dto.CheckUsernameResponse
import com.example.regretify.models.dto.CommentResponse
import com.example.regretify.models.dto.CommunityCreateDto
import com.example.regretify.models.dto.CommunityDto
import com.example.regretify.models.dto.CompleteProfileRequest
import com.example.regretify.models.dto.ConversationPreviewDto
import com.example.regretify.models.dto.CreateCommentRequest
import com.example.regretify.models.dto.CreateRegretRequest
import com.example.regretify.models.dto.FriendshipActionResponse
import com.example.regretify.models.dto.FriendshipResponseDto
import com.example.regretify.models.dto.FriendshipStatusDto
import com.example.regretify.models.dto.GoogleSignInRequest
import com.example.regretify.models.dto.MemberDto
import com.example.regretify.models.dto.MembershipResponseDto
import com.example.regretify.models.dto.MessagesResponseDto
import com.example.regretify.models.dto.NotificationDto
import com.example.regretify.models.dto.PaginatedGroupMessagesDto
import com.example.regretify.models.dto.PaginatedNotificationsDto
import com.example.regretify.models.dto.PaginatedRegretsDto
import com.example.regretify.models.dto.PendingRequestDto
import com.example.regretify.models.dto.PopulatedFriendshipDto
import com.example.regretify.models.dto.ReactionRequest
import com.example.regretify.models.dto.RegretResponse
import com.example.regretify.models.dto.ResponseMessageDto
import com.example.regretify.models.dto.TargetUserIdsDto
import com.example.regretify.models.dto.UnreadCountDto
import com.example.regretify.models.dto.UpdateProfileRequest
import com.example.regretify.models.dto.UserReactionResponse
import com.example.regretify.models.dto.UserRefDto

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Instances come from Retrofit.create. Network failures such as lost connectivity still throw from
 * the suspended call, so callers need a try/catch as well as the isSuccessful check.
 */
interface ApiService {
    /**
     * Login, signup and Google sign-in all resolve to AuthResponse, so callers can share one
     * success path, and login and signup send the same AuthRequest body.
     */
    @POST("api/auth/login")
    suspend fun login(@Body request: AuthRequest): Response<AuthResponse>

    @POST("api/auth/signup")
    suspend fun signup(@Body request: AuthRequest): Response<AuthResponse>

    @POST("api/auth/google")
    suspend fun googleSignIn(@Body request: GoogleSignInRequest): Response<AuthResponse>


    // --- REGRET ENDPOINTS ---
    @GET("api/regrets")
    suspend fun getRegrets(
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PaginatedRegretsDto>

    /**
     * Create and edit send the same CreateRegretRequest body; edit names its target by id in the
     * path, and both return a RegretResponse.
     */
    @POST("api/regrets")
    suspend fun createRegret(@Body request: CreateRegretRequest): Response<RegretResponse>

    /**
     * Retrofit URL-encodes the value put into {id}, so the id always fills exactly one path
     * segment.
     */
    @GET("api/regrets/{id}")
    suspend fun getRegretDetails(@Path("id") regretId: String): Response<RegretResponse>

    @PUT("api/regrets/{id}")
    suspend fun editRegret(
        @Path("id") regretId: String,
        @Body request: CreateRegretRequest
    ): Response<RegretResponse>

    /**
     * Response<Unit> discards any body, so only the status code tells the caller whether the
     * delete worked.
     */
    @DELETE("/api/regrets/{id}")
    suspend fun deleteRegret(@Path("id") regretId: String): Response<Unit>
    /**
     * Unlike getRegrets, this takes no page or limit, so the whole list arrives in one response.
     */
    @GET("api/users/{userId}/regrets")
    suspend fun getUserRegrets(@Path("userId") userId: String): Response<List<RegretResponse>>

    /**
     * Both reaction calls send a ReactionRequest and return the nested
     * RegretResponse.ReactionCounts, so counts can be refreshed from the response without fetching
     * the regret again.
     */
    @POST("api/reactions/toggle")
    suspend fun toggleReaction(@Body request: ReactionRequest): Response<RegretResponse.ReactionCounts>

    @POST("api/reactions")
    suspend fun postReaction(@Body request: ReactionRequest): Response<RegretResponse.ReactionCounts>

    /**
     * UserReactionResponse.type is nullable, which lets a successful response stand for a regret
     * the user has not reacted to.
     */
    @GET("api/reactions/{regretId}/my-reaction")
    suspend fun getUserReactionForRegret(@Path("regretId") regretId: String): Response<UserReactionResponse>
    // --- COMMENT ENDPOINTS ---
    @POST("api/comments")
    suspend fun createComment(@Body request: CreateCommentRequest): Response<CommentResponse>

    /**
     * Comments are fetched by the regret's id in the path, with no paging parameters.
     */
    @GET("api/comments/{regretId}")
    suspend fun getComments(@Path("regretId") regretId: String): Response<List<CommentResponse>>
    /**
     * This takes no user id, unlike getPublicUserProfile, which names the user in the path; both
     * return AuthResponse.
     */
    @GET("api/users/profile")
    suspend fun getUserProfile(): Response<AuthResponse>
    /**
     * Every UpdateProfileRequest field defaults to null, and Gson's default settings leave null
     * fields out of the JSON, so only the fields the caller sets are sent.
     */
    @PUT("api/users/profile")
    suspend fun updateUserProfile(@Body request: UpdateProfileRequest): Response<AuthResponse>

    @Multipart
    @PUT("api/users/profile/avatar")
    suspend fun updateUserAvatar(
        @Part avatar: MultipartBody.Part
    ): Response<AuthResponse>

    /**
     * Follows the same multipart pattern as the avatar upload, on a separate path.
     */
    @Multipart
    @PUT("api/users/profile/cover")
    suspend fun updateUserCoverImage(
        @Part coverImage: MultipartBody.Part
    ): Response<AuthResponse>

    @PUT("api/users/complete-profile")
    suspend fun completeUserProfile(@Body request: CompleteProfileRequest): Response<AuthResponse>


    @GET("api/users/{userId}/profile")
    suspend fun getPublicUserProfile(@Path("userId") userId: String): Response<AuthResponse>


    @GET("api/users/{userId}/replied-regrets")
    suspend fun getUserRepliedRegrets(@Path("userId") userId: String): Response<List<RegretResponse>>

    /**
     * All three friend lists return PopulatedFriendshipDto, so one model serves accepted, received
     * and sent entries.
     */
    @GET("api/friends/my-friends")
    suspend fun getMyFriends(): Response<List<PopulatedFriendshipDto>>

    @GET("api/friends/pending/received")
    suspend fun getPendingReceivedRequests(): Response<List<PopulatedFriendshipDto>>

    @GET("api/friends/pending/sent")
    suspend fun getPendingSentRequests(): Response<List<PopulatedFriendshipDto>>

    /**
     * This takes a request id, not a user id; sendFriendRequest is the only friend call here keyed
     * by the other user's id.
     */
    @PUT("api/friends/accept/{requestId}")
    suspend fun acceptFriendRequest(@Path("requestId") requestId: String): Response<FriendshipResponseDto>
    /**
     * One POST carries the list of user ids in the body and returns statuses in a map with string
     * keys, which replaces one getFriendshipStatus call per user.
     */
    @POST("api/friends/statuses-for-list")
    suspend fun getFriendshipStatusesForUserList(@Body body: TargetUserIdsDto): Response<Map<String, FriendshipStatusDto>>

    @GET("api/friends/status/{userId}")
    suspend fun getFriendshipStatus(@Path("userId") userId: String): Response<FriendshipStatusDto>

    @POST("api/friends/request/{userId}")
    suspend fun sendFriendRequest(@Path("userId") userId: String): Response<FriendshipActionResponse>

    /**
     * The same DELETE on a request id serves both rejecting a received request and cancelling a
     * sent one.
     */
    @DELETE("api/friends/request/{requestId}")
    suspend fun rejectOrCancelRequest(@Path("requestId") requestId: String): Response<ResponseMessageDto>

    /**
     * This takes the friendship's id; passing a user id here would name the wrong record.
     */
    @DELETE("api/friends/remove/{friendshipId}")
    suspend fun removeFriend(@Path("friendshipId") friendshipId: String): Response<ResponseMessageDto>

    /**
     * page is required and limit defaults to 30; Kotlin applies the default before Retrofit sees
     * the call, so the query always includes limit.
     */
    @GET("api/conversations/{conversationId}/messages")
    suspend fun getMessagesForConversation(
        @Path("conversationId") conversationId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int = 30
    ): Response<MessagesResponseDto>


    @GET("api/conversations")
    suspend fun getMyConversations(): Response<List<ConversationPreviewDto>>

    /**
     * This is a GET keyed by the friend's id that returns a single ConversationDto.
     */
    @GET("api/conversations/find/{friendId}")
    suspend fun findOrCreateConversation(@Path("friendId") friendId: String): Response<ConversationDto>


    /**
     * Notifications are paged, with 15 per page unless the caller passes a limit.
     */
    @GET("api/notifications")
    suspend fun getMyNotifications(
        @Query("page") page: Int,
        @Query("limit") limit: Int = 15
    ): Response<PaginatedNotificationsDto>

    @GET("api/notifications/unread-count")
    suspend fun getUnreadNotificationCount(): Response<UnreadCountDto>

    /**
     * Marking one notification returns the updated NotificationDto, while read-all returns only a
     * ResponseMessageDto and no notifications.
     */
    @PUT("api/notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") notificationId: String): Response<NotificationDto>

    @PUT("api/notifications/read-all")
    suspend fun markAllNotificationsRead(): Response<ResponseMessageDto>
    /**
     * The username to check goes in a POST body, not in the URL.
     */
    @POST("api/users/check-username")
    suspend fun checkUsernameAvailability(@Body request: CheckUsernameRequest): Response<CheckUsernameResponse>

    /**
     * Retrofit URL-encodes q, so a search text with spaces or symbols is sent as one query value.
     */
    @GET("api/communities/search")
    suspend fun searchCommunities(@Query("q") query: String, @Query("limit") limit: Int = 15): Response<List<CommunityDto>>

    @GET("api/communities/my")
    suspend fun getMyCommunities(): Response<List<CommunityDto>>
    @GET("api/communities/{id}")
    suspend fun getCommunityDetails(@Path("id") communityId: String): Response<CommunityDto>

    /**
     * Join and leave share one path, and the HTTP method alone (POST or DELETE) decides which
     * action runs.
     */
    @POST("api/communities/{communityId}/membership")
    suspend fun joinCommunity(@Path("communityId") communityId: String): Response<MembershipResponseDto>

    @DELETE("api/communities/{communityId}/membership")
    suspend fun leaveCommunity(@Path("communityId") communityId: String): Response<ResponseMessageDto>

    @GET("api/communities/{communityId}/members")
    suspend fun getCommunityMembers(@Path("communityId") communityId: String): Response<List<MemberDto>>

    /**
     * This lists pending join requests under the community's admin path; approveJoinRequest and
     * rejectJoinRequest act on their membership ids.
     */
    @GET("api/communities/{communityId}/admin/requests")
    suspend fun getPendingRequests(@Path("communityId") communityId: String): Response<List<PendingRequestDto>>

    /**
     * Group messages default to 50 per page, compared with 30 for direct conversations.
     */
    @GET("api/communities/{communityId}/messages")
    suspend fun getGroupMessages(
        @Path("communityId") communityId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int = 50
    ): Response<PaginatedGroupMessagesDto>
    @POST("api/communities")
    suspend fun createCommunity(@Body request: CommunityCreateDto): Response<CommunityDto>

    /**
     * Suggestions come back as UserRefDto items, 10 unless the caller passes a limit.
     */
    @GET("api/users/suggestions")
    suspend fun getUserSuggestions(@Query("limit") limit: Int = 10): Response<List<UserRefDto>>
    /**
     * Toggling sends a BookmarkRequest and returns a BookmarkToggleResponse, so there is no
     * separate add or remove call.
     */
    @POST("api/bookmarks/toggle")
    suspend fun toggleBookmark(@Body request: BookmarkRequest): Response<BookmarkToggleResponse>

    @GET("api/bookmarks/my-bookmarks")
    suspend fun getMyBookmarks(): Response<List<RegretResponse>>

    /**
     * This returns only regret ids, enough to mark bookmarked items without downloading the full
     * regrets from getMyBookmarks.
     */
    @GET("api/bookmarks/my-ids")
    suspend fun getMyBookmarkIds(): Response<List<String>>
    /**
     * User and regret search both put the text in q and default to 15 results.
     */
    @GET("api/users/search")
    suspend fun searchUsers(@Query("q") query: String, @Query("limit") limit: Int = 15): Response<List<UserRefDto>>

    @GET("api/regrets/search")
    suspend fun searchRegrets(@Query("q") query: String, @Query("limit") limit: Int = 15): Response<List<RegretResponse>>

    /**
     * Approve and reject share a path naming both the community and the membership; PUT approves
     * and DELETE rejects.
     */
    @PUT("api/communities/{communityId}/admin/requests/{membershipId}")
    suspend fun approveJoinRequest(
        @Path("communityId") communityId: String,
        @Path("membershipId") membershipId: String
    ): Response<MembershipResponseDto>

    @DELETE("api/communities/{communityId}/admin/requests/{membershipId}")
    suspend fun rejectJoinRequest(
        @Path("communityId") communityId: String,
        @Path("membershipId") membershipId: String
    ): Response<ResponseMessageDto>

}
