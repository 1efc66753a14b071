package com.example.regretify.repository

import android.util.Log

import com.example.regretify.models.domain.ConversationPreview
import com.example.regretify.models.domain.Message
import com.example.regretify.models.dto.ConversationPreviewDto
import com.example.regretify.models.dto.MessageDto
import com.example.regretify.models.dto.ResponseMessageDto
import com.example.regretify.network.ApiService
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException
import retrofit2.Response

/**
 * Implementation of [ConversationRepository] using [ApiService] for backend communication.
 * Handles fetching conversation previews, messages, and finding/creating conversations.
 * Maps DTOs to domain models and uses [AuthRepository] for current user context.
 *
 * @param apiService Service for API calls.
 * @param gson Used for parsing error responses.
 * @param authRepository Used to get current user ID.
 */
class ConversationRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson,
    private val authRepository: AuthRepository
) : ConversationRepository {

    private val TAG = "ConversationRepo"

    /**
     * Retrieves the list of conversations for the current user, mapped to domain models.
     *
     * @return ResultWrapper containing a list of ConversationPreview or an Error.
     */
    override suspend fun getConversations(): ResultWrapper<List<ConversationPreview>> =
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Fetching conversations...")
                val response = apiService.getMyConversations()
                if (response.isSuccessful) {
                    // A successful response with no body still becomes an Error. Retrofit gives no
                    // error body on success, so the message falls back to the generic text with
                    // the success code.
                    response.body()?.let { dtoList ->
                        val currentUserId = getCurrentUserId()
                        // Conversations without an other participant are dropped here, so the list
                        // can be shorter than what the server returned.
                        val domainList = dtoList.mapNotNull { mapConvoDtoToDomain(it, currentUserId) }
                        // Most recently updated conversations come first, whatever order the
                        // server used.
                        ResultWrapper.Success(domainList.sortedByDescending { it.updatedAt })
                    } ?: handleApiError(response, "fetch conversations")
                } else {
                    handleApiError(response, "fetch conversations")
                }
            } catch (e: Exception) {
                handleGeneralException(e, "fetch conversations")
            }
        }

    /**
     * Retrieves a paginated list of messages for a specific conversation, mapped to domain models.
     *
     * @param conversationId The ID of the conversation.
     * @param page Page number to fetch.
     * @param limit Maximum number of messages per page.
     * @return ResultWrapper containing a list of Message or an Error.
     */
    override suspend fun getMessages(conversationId: String, page: Int, limit: Int): ResultWrapper<List<Message>> =
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Fetching messages for $conversationId, page $page")
                val response = apiService.getMessagesForConversation(conversationId, page, limit)
                if (response.isSuccessful) {
                    response.body()?.let { dtoWrapper ->
                        val messageDtoList = dtoWrapper.messages
                        val currentUserId = getCurrentUserId()
                        // If the current user id cannot be resolved, every message maps to null
                        // and the result is an empty Success, not an Error.
                        val domainList = messageDtoList.mapNotNull { mapMessageDtoToDomain(it, currentUserId) }
                        ResultWrapper.Success(domainList)
                    } ?: handleApiError(response, "fetch messages")
                } else {
                    handleApiError(response, "fetch messages")
                }
            } catch (e: Exception) {
                handleGeneralException(e, "fetch messages")
            }
        }

    /**
     * Finds an existing conversation or creates a new one with a specific friend.
     *
     * @param friendId The ID of the friend to converse with.
     * @return ResultWrapper containing the conversation ID or an Error.
     */
    override suspend fun findOrCreateConversation(friendId: String): ResultWrapper<String> =
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Finding/creating conversation with $friendId")
                val response = apiService.findOrCreateConversation(friendId)
                if (response.isSuccessful) {
                    response.body()?.let { conversationDto ->
                        Log.d(TAG, "Found/Created conversation ID: ${conversationDto.id}")
                        // Only the conversation id is passed on. Callers load the details
                        // separately.
                        ResultWrapper.Success(conversationDto.id)
                    } ?: handleApiError(response, "find/create conversation")
                } else {
                    handleApiError(response, "find/create conversation")
                }
            } catch (e: Exception) {
                handleGeneralException(e, "find/create conversation")
            }
        }

    // --- Mapping Functions ---

    /**
     * Maps [ConversationPreviewDto] to [ConversationPreview] domain model.
     * Determines the display sender name ("You" or friend's name).
     * Returns null if the conversation lacks necessary participant data.
     */
    private fun mapConvoDtoToDomain(dto: ConversationPreviewDto, currentUserId: String?): ConversationPreview? {
        val otherUser = dto.otherParticipant ?: return null
        val lastMsgSenderId = dto.lastMessage?.senderId?.id
        return ConversationPreview(
            id = dto.id,
            otherParticipantName = otherUser.username,
            otherParticipantAvatar = otherUser.avatar,
            otherParticipantId = otherUser.id,
            lastMessageText = dto.lastMessage?.text,
            lastMessageSenderName = if (lastMsgSenderId != null && lastMsgSenderId == currentUserId) "You" else dto.lastMessage?.senderId?.username,
            lastMessageTimestamp = dto.lastMessage?.createdAt,
            updatedAt = dto.updatedAt
        )
    }

    /** Maps [MessageDto] to [Message] domain model, determining `isSentByCurrentUser`. Returns null if currentUserId is missing. */
    private fun mapMessageDtoToDomain(dto: MessageDto, currentUserId: String?): Message? {
        // Without a user id isSentByCurrentUser cannot be decided, so the message is skipped, as
        // is one without a sender.
        if (currentUserId == null || dto.senderId == null) return null
        return Message(
            id = dto.id,
            conversationId = dto.conversationId,
            senderId = dto.senderId.id,
            senderUsername = dto.senderId.username,
            senderAvatar = dto.senderId.avatar,
            receiverId = dto.receiverId,
            text = dto.text,
            timestamp = dto.createdAt,
            isSentByCurrentUser = dto.senderId.id == currentUserId
        )
    }

    // --- Helper Functions ---

    /** Helper to get the current user's ID via [AuthRepository]. */
    private suspend fun getCurrentUserId(): String? {
        // Any non-Success result from the auth repository is treated as an unknown user and not
        // reported further.
        return (authRepository.getCurrentUserProfile() as? ResultWrapper.Success)?.data?.id
    }

    /** Generic error handler for non-successful API Responses. Parses error body. */
    private fun <T> handleApiError(response: Response<T>, context: String): ResultWrapper.Error {
        // The error body can be read only once. The fallback text is used when there is no body or
        // it has no message field.
        val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "API Error ($context)"
        Log.w(TAG, "API Error ($context): $errorMsg | Code: ${response.code()}")
        return ResultWrapper.Error(errorMsg, response.code())
    }

    /** Generic error handler for exceptions (Network, HTTP, etc.). */
    private fun <T> handleGeneralException(e: Exception, context: String): ResultWrapper<T> {
        return when (e) {
            is HttpException -> {
                // The error body is read from the exception's response, because there is no
                // Response object in this path.
                val errorMsg = parseError(e.response()?.errorBody()?.string(), e.code())
                    ?: "HTTP error ($context, Code: ${e.code()})"
                Log.e(TAG, "HTTP Exception ($context): $errorMsg", e)
                ResultWrapper.Error(errorMsg, e.code())
            }
            is IOException -> {
                Log.e(TAG, "Network Exception ($context): ${e.message}", e)
                // No HTTP code exists for a transport failure, so the Error carries only a
                // message.
                ResultWrapper.Error("Network error during $context.")
            }
            else -> {
                Log.e(TAG, "Unexpected Exception ($context): ${e.message}", e)
                // localizedMessage can be null, so "Unknown" keeps the text readable.
                ResultWrapper.Error("Unexpected error during $context: ${e.localizedMessage ?: "Unknown"}")
            }
        }
    }

    /** Helper to parse error message from JSON error body using Gson. */
    private fun parseError(errorBody: String?, code: Int): String? {
        return errorBody?.let {
            try {
                // A JSON body without a message field yields null, which lets the caller use its
                // own fallback text. Only malformed JSON reaches the catch.
                gson.fromJson(it, ResponseMessageDto::class.java)?.message
            } catch (e: Exception) {
                "Error parsing response ($code)"
            }
        }
    }
}
