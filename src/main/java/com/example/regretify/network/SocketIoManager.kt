/*
 * Keeps one app-wide Socket.IO connection, authenticated with the stored token, and turns server
 * events into Kotlin shared flows that screens collect. initialize() must run once before
 * connect(), which builds the socket, attaches every listener and then connects. Each listener
 * parses the first event argument with Gson, maps it to a domain model where a mapper exists, and
 * emits it from a background coroutine. Outgoing calls such as joins and sends go out only while
 * the socket is connected; otherwise they are logged and dropped, not queued. The nested mappers
 * and the notification mapper turn server DTOs into domain objects and drop records that lack a
 * sender or author.
 */
package com.example.regretify.network

import android.util.Log

import com.example.regretify.models.domain.Comment
import com.example.regretify.models.domain.GroupMessage
import com.example.regretify.models.domain.Message
import com.example.regretify.models.domain.Notification
import com.example.regretify.models.domain.NotificationType
import com.example.regretify.models.domain.ReactionUpdate
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.UserRef
import com.example.regretify.models.dto.CommentResponse
import com.example.regretify.models.dto.GroupMessageDto
import com.example.regretify.models.dto.MessageDto
import com.example.regretify.models.dto.NotificationDto
import com.example.regretify.models.dto.NotificationSenderDto
import com.example.regretify.models.dto.ReactionSocketPayload
import com.example.regretify.models.dto.RegretResponse
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.TokenRepository
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import com.google.gson.JsonObject

import io.socket.client.IO
import io.socket.client.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.json.JSONObject

object SocketIoManager {

    private const val TAG = "SocketIoManager"

    /**
     * Set once by initialize() and never replaced; connect() refuses to run while either is null.
     */
    private var tokenRepositoryInstance: TokenRepository? = null
    private var authRepositoryInstance: AuthRepository? = null

    // The system property regretify.serverUrl points the socket at another server.
    private val baseUrl = System.getProperty("regretify.serverUrl") ?: "https://chat-backend.example"

    /**
     * The single live connection, or null before the first connect() and after a failed setup;
     * every emit and join goes through it.
     */
    private var socket: Socket? = null
    private val gson = Gson()

    /**
     * Socket callbacks arrive on the client's own thread and cannot call suspend emit directly, so
     * each emit is launched here. SupervisorJob keeps one failing emit from cancelling the rest.
     * Separate launches on Dispatchers.IO may run concurrently, so two events arriving close
     * together can reach collectors in either order.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * None of these flows has replay or a buffer, so a value emitted while nothing collects is
     * lost, and emit suspends until every current collector has taken it.
     */
    private val _newCommentFlow = MutableSharedFlow<Comment>()
    val newCommentFlow: SharedFlow<Comment> = _newCommentFlow.asSharedFlow()

    private val _newReactionFlow = MutableSharedFlow<ReactionUpdate>()
    val newReactionFlow: SharedFlow<ReactionUpdate> = _newReactionFlow.asSharedFlow()

    private val _newRegretFlow = MutableSharedFlow<Regret>()
    val newRegretFlow: SharedFlow<Regret> = _newRegretFlow.asSharedFlow()

    private val _deletedRegretIdFlow = MutableSharedFlow<String>()
    val deletedRegretIdFlow: SharedFlow<String> = _deletedRegretIdFlow.asSharedFlow()

    /**
     * True on connect, false on disconnect, connect error, setup failure or a missing repository
     * or token. A collector that subscribes late does not see the last status, so isConnected() is
     * the way to read the current state.
     */
    private val _connectionStatusFlow = MutableSharedFlow<Boolean>()
    val connectionStatusFlow: SharedFlow<Boolean> = _connectionStatusFlow.asSharedFlow()

    private val _updatedRegretFlow = MutableSharedFlow<Regret>()
    val updatedRegretFlow: SharedFlow<Regret> = _updatedRegretFlow.asSharedFlow()

    /**
     * Fed by the second "new_reaction" listener, so each "new_reaction" event reaches both this
     * flow and newReactionFlow, parsed into different types.
     */
    private val _updatedReactionsFlow = MutableSharedFlow<ReactionSocketPayload>()
    val updatedReactionsFlow: SharedFlow<ReactionSocketPayload> = _updatedReactionsFlow.asSharedFlow()

    /**
     * Carries raw MessageDto values; mapping to Message is left to the collector.
     */
    private val _newMessageDtoFlow = MutableSharedFlow<MessageDto>()
    val newMessageFlow: SharedFlow<MessageDto> = _newMessageDtoFlow.asSharedFlow()

    private val _messageErrorFlow = MutableSharedFlow<String>()
    val messageErrorFlow: SharedFlow<String> = _messageErrorFlow.asSharedFlow()

    private val _onlineUsersFlow = MutableSharedFlow<List<String>>()
    val onlineUsersFlow: SharedFlow<List<String>> = _onlineUsersFlow.asSharedFlow()

    private val _newNotificationFlow = MutableSharedFlow<Notification>()
    val newNotificationFlow: SharedFlow<Notification> = _newNotificationFlow.asSharedFlow()

    private val _newGroupMessageFlow = MutableSharedFlow<GroupMessage>()
    val newGroupMessageFlow: SharedFlow<GroupMessage> = _newGroupMessageFlow.asSharedFlow()

    /**
     * Only the first call takes effect. Later calls are ignored even with different repositories,
     * so the token source cannot be swapped afterwards.
     */
    fun initialize(tokenRepo: TokenRepository, authRepo: AuthRepository) {
        if (tokenRepositoryInstance != null) {
            Log.d(TAG, "SocketIoManager already initialized.")
            return
        }
        tokenRepositoryInstance = tokenRepo
        authRepositoryInstance = authRepo
        Log.d(TAG, "SocketIoManager initialized.")
    }

    /**
     * Reads the token fresh on every call, so calling this after a login uses the new token, but
     * only once the old socket is neither active nor connected.
     */
    fun connect() {
        val currentTokenRepo = tokenRepositoryInstance
        val currentAuthRepo = authRepositoryInstance // Ensure authRepo is set

        if (currentTokenRepo == null || currentAuthRepo == null) {
            Log.e(TAG, "Cannot connect: SocketIoManager not initialized correctly (missing repos).")
            scope.launch { _connectionStatusFlow.emit(false) }
            return
        }

        // Avoids opening a second connection. If the socket is merely active (still connecting),
        // nothing is emitted here and the connect listener reports the result later.
        if (socket?.isActive == true || socket?.connected() == true) {
            Log.d(TAG, "Socket already active or connected.")
            if(socket?.connected() == true) {
                scope.launch { _connectionStatusFlow.emit(true) }
            }
            return
        }

        // With no token there is no attempt at all, and collectors get false right away.
        val token = currentTokenRepo.getToken()
        if (token == null) {
            Log.w(TAG, "Cannot connect: No auth token found in repository.")
            scope.launch { _connectionStatusFlow.emit(false) }
            return
        }

        try {
            Log.d(TAG, "Attempting socket connection with token from repository...")
            // The token travels in the Socket.IO handshake auth map, not in the URL. WebSocket is
            // tried first and long polling is the fallback.
            val options = IO.Options().apply {
                path = "/socket.io"
                transports = arrayOf("websocket", "polling")
                auth = mapOf("token" to token)
            }
            // An earlier socket is closed and stripped of its listeners before it is replaced, so
            // its late callbacks cannot push stale events into the shared flows.
            socket?.disconnect()
            socket?.off()
            socket = null
            socket = IO.socket(baseUrl, options)
            // Listeners are attached before connect() so the connect event and any early server
            // events are not missed.
            registerListeners()
            socket?.connect()
            Log.d(TAG, "Socket.connect() called.")
        } catch (e: Exception) {
            // Any error from building the socket lands here; socket is cleared so the next
            // connect() starts from scratch.
            Log.e(TAG, "Socket connection setup failed: ${e.message}", e)
            scope.launch { _connectionStatusFlow.emit(false) }
            socket = null
        }
    }

    /**
     * Keeps the socket object and its listeners. The disconnect listener then reports false, and a
     * later connect() replaces this socket as long as it is no longer active or connected.
     */
    fun disconnect() {
        socket?.disconnect()
        Log.d(TAG, "Disconnecting socket...")
    }

    /**
     * False when no socket exists yet; every outgoing method checks this first.
     */
    fun isConnected(): Boolean {
        return socket?.connected() ?: false
    }


    /**
     * Every handler reads only the first event argument and ignores the rest. Parse failures are
     * caught and logged per event, so one bad payload never stops later events.
     */
    private fun registerListeners() {

        // The only place that reports true for a new connection, apart from connect() finding an
        // already connected socket.
        socket?.on(Socket.EVENT_CONNECT, {
            Log.i(TAG, "Socket Connected: ${socket?.id()}")
            scope.launch { _connectionStatusFlow.emit(true) }
        })

        // The reason is the first argument's text, for logging only; collectors just see false.
        socket?.on(Socket.EVENT_DISCONNECT, { args ->
            val reason = args.firstOrNull()?.toString() ?: "Unknown reason"
            Log.w(TAG, "Socket Disconnected: $reason")
            scope.launch { _connectionStatusFlow.emit(false) }
        })

        // Handshake failures, such as a rejected token, end here; collectors see false with no
        // reason attached.
        socket?.on(Socket.EVENT_CONNECT_ERROR, { args ->
            val error = args.firstOrNull()?.toString() ?: "Unknown error"
            Log.e(TAG, "Socket Connection Error: $error")
            scope.launch {
                _connectionStatusFlow.emit(false)
            }
        })

        // The event JSON is parsed into CommentResponse and mapped; a comment whose author is
        // missing is logged and not emitted.
        socket?.on("new_comment") { args ->
            Log.d(TAG, "Received new_comment")
            args.firstOrNull()?.let { data ->
                try {
                    val jsonData = data.toString()
                    Log.d(TAG, "New Comment JSON: $jsonData")
                    val commentDto = gson.fromJson(jsonData, CommentResponse::class.java)
                    val commentDomain = CommentMapper.mapDtoToDomain(commentDto)

                    if (commentDomain != null) {
                        scope.launch { _newCommentFlow.emit(commentDomain) }
                    } else {
                        Log.e(TAG, "Failed to map new comment DTO to domain. Skipping emit. DTO was: $commentDto")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing new comment event: ${e.message}", e)
                }
            }
        }

        // The first of two listeners on "new_reaction". The client calls both for every such
        // event, and this one parses the payload as ReactionUpdate.
        socket?.on("new_reaction") { args ->
            Log.d(TAG, "Received new_reaction")
            args.firstOrNull()?.let { data ->
                try {
                    val jsonData = data.toString()
                    Log.d(TAG, "New Reaction JSON: $jsonData")
                    val reactionUpdate = gson.fromJson(jsonData, ReactionUpdate::class.java)
                    scope.launch { _newReactionFlow.emit(reactionUpdate) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing new reaction event: ${e.message}", e)
                }
            }
        }

        // The payload is parsed as RegretResponse and mapped like the REST path. A regret without
        // an author maps to null and is dropped silently inside the coroutine.
        socket?.on("new_regret") { args ->
            Log.d(TAG, "Received new_regret")
            args.firstOrNull()?.let { data ->
                try {
                    val jsonData = data.toString()
                    Log.d(TAG, "New Regret JSON: $jsonData")
                    val regretDto = gson.fromJson(jsonData, RegretResponse::class.java)
                    val regretDomain = RegretMapper.mapDtoToDomain(regretDto)
                    scope.launch { if (regretDomain != null) _newRegretFlow.emit(regretDomain) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing new regret event: ${e.message}", e)
                }
            }
        }

        // Emits just the deleted regret's id, so collectors remove it by id rather than receive a
        // full object.
        socket?.on("regret_deleted") { args ->
            Log.d(TAG, "Received regret_deleted")
            args.firstOrNull()?.let { data ->
                try {
                    // Only a JSONObject payload is read. Any other argument type gives a null id,
                    // and a missing "_id" an empty one; both end in the warning below.
                    val jsonObject = data as? JSONObject
                    val deletedId = jsonObject?.optString("_id")

                    if (!deletedId.isNullOrEmpty()) {
                        Log.d(TAG, "Regret deleted ID: $deletedId")
                        scope.launch { _deletedRegretIdFlow.emit(deletedId) }
                    } else {
                        Log.w(TAG, "Could not parse deleted regret ID from data: $data")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing delete regret event: ${e.message}", e)
                }
            }
        }

        // Same parsing and author rule as new_regret, but the result goes to updatedRegretFlow so
        // collectors can replace an existing item instead of adding one.
        socket?.on("regret_updated") { args ->
            Log.d(TAG, "Received regret_updated")
            args.firstOrNull()?.let { data ->
                try {
                    val jsonData = data.toString()
                    Log.d(TAG, "Updated Regret JSON: $jsonData")
                    val regretDto = gson.fromJson(jsonData, RegretResponse::class.java)
                    val regretDomain = RegretMapper.mapDtoToDomain(regretDto)
                    scope.launch { if (regretDomain != null) _updatedRegretFlow.emit(regretDomain) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing updated regret event: ${e.message}", e)
                }
            }
        }

        // Second listener on the same event name. The same JSON is parsed again as
        // ReactionSocketPayload and sent to updatedReactionsFlow.
        socket?.on("new_reaction") { args ->
            Log.d(TAG, "Received new_reaction event")
            args.firstOrNull()?.let { data ->
                try {
                    val jsonData = data.toString()
                    Log.d(TAG, "New Reaction Payload JSON: $jsonData")
                    val reactionPayload = gson.fromJson(jsonData, ReactionSocketPayload::class.java)

                    if (reactionPayload != null) {
                        scope.launch { _updatedReactionsFlow.emit(reactionPayload) }
                    } else {
                        Log.w(TAG, "Parsed reaction payload was null.")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing new_reaction event: ${e.message}", e)
                }
            }
        }

        // Expects a JSON array of user-id strings. For example ["a","b"] becomes a list of two
        // ids. Any non-array payload throws and is logged, and nothing is emitted.
        socket?.on("online_users") { args ->
            Log.d(TAG, "Received online_users event")
            args.firstOrNull()?.let { data ->
                try {
                    val userIdsArray = gson.fromJson(data.toString(), Array<String>::class.java)
                    val onlineUserIds = userIdsArray.toList()
                    Log.d(TAG, "Online users: $onlineUserIds")
                    scope.launch { _onlineUsersFlow.emit(onlineUserIds) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing online_users event: ${e.message}", e)
                }
            }
        }

        // Unlike the other events, an empty argument list is logged here as null data.
        socket?.on("new_message") { args ->
            Log.d(TAG, "Received 'new_message' event")
            args.firstOrNull()?.let { data ->
                try {
                    val jsonData = data.toString()
                    Log.d(TAG, "New Message JSON: $jsonData")
                    val messageDto = gson.fromJson(jsonData, MessageDto::class.java)

                    // The DTO is emitted as is, without mapping to the domain model.
                    scope.launch {
                        _newMessageDtoFlow.emit(messageDto)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing 'new_message' event: ${e.message}", e)
                }
            } ?: Log.w(TAG, "'new_message' event received with null data.")
        }

        // Server chat errors go to messageErrorFlow, so an open chat can tell the user a send failed.
        socket?.on("message_error") { args ->
            Log.e(TAG, "Received message_error event")
            args.firstOrNull()?.let { data ->
                try {
                    // Reads only the "message" field. When it is absent the text becomes "Unknown
                    // chat error". Any parse failure is logged without the stack trace and nothing
                    // is emitted.
                    val element = gson.fromJson(data.toString(), JsonObject::class.java).get("message")
                    val error = element?.asString ?: "Unknown chat error"
                    Log.e(TAG, "Server Message Error: $error")
                    scope.launch { _messageErrorFlow.emit(error) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing message_error event: ${e.message}")
                }
            }
        }

        // The notification type and embedded sender are mapped by mapNotificationDtoToDomain
        // before the result is emitted.
        socket?.on("new_notification") { args ->
            Log.d(TAG, "Received 'new_notification' event")
            args.firstOrNull()?.let { data ->
                try {
                    val jsonData = data.toString()
                    Log.d(TAG, "New Notification JSON: $jsonData")
                    val notificationDto = gson.fromJson(jsonData, NotificationDto::class.java)
                    val notificationDomain = mapNotificationDtoToDomain(notificationDto)

                    if (notificationDomain != null) {
                        scope.launch { _newNotificationFlow.emit(notificationDomain) }
                    } else {
                        Log.w(TAG, "Failed to map notification DTO to domain.")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing 'new_notification' event: ${e.message}", e)
                }
            } ?: Log.w(TAG, "'new_notification' event received with null data.")
        }

        // Mapping runs inside the coroutine because finding the current user needs a suspend
        // profile lookup, which happens again for every group message.
        socket?.on("new_group_message") { args ->
            Log.d(TAG, "Received 'new_group_message'")
            args.firstOrNull()?.let { data ->
                try {
                    val jsonData = data.toString()
                    Log.d(TAG, "New Group Message JSON: $jsonData")
                    val messageDto = gson.fromJson(jsonData, GroupMessageDto::class.java)

                    // We need the current user's ID to correctly map the message
                    scope.launch {
                        // Null when the manager is uninitialized or the profile fetch fails.
                        // isSentByCurrentUser is then false for every message.
                        val currentUserId = getCurrentUserIdForMapping() // Helper function

                        // Map DTO to Domain
                        val messageDomain = mapGroupMessageDtoToDomain(messageDto, currentUserId)
                        // Only a message with no sender id is dropped here; a missing current user
                        // id still yields a message.
                        if (messageDomain != null) {
                            _newGroupMessageFlow.emit(messageDomain)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing 'new_group_message' event: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Never drops a notification for its type. An unrecognised type becomes UNKNOWN, and a missing
     * sender leaves sender null.
     */
    fun mapNotificationDtoToDomain(dto: NotificationDto): Notification? {
        val type = try {
            // The type text is uppercased before lookup. For example "foo" becomes "FOO", and if
            // NotificationType has no constant of that name, valueOf throws and the type falls
            // back to UNKNOWN.
            NotificationType.valueOf(dto.type.uppercase())
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Unknown notification type received in mapper: ${dto.type}")
            NotificationType.UNKNOWN
        }

        // Map the sender's embedded DTO.
        val sender: UserRef? = mapSenderDtoToDomain(dto.senderId)

        return Notification(
            id = dto.id,
            recipientId = dto.recipientId,
            sender = sender,
            type = type,
            entityId = dto.entityId,
            entityType = dto.entityType,
            relatedRegretId = dto.relatedRegretId,
            communityId = dto.communityId,
            text = dto.text,
            isRead = dto.isRead,
            createdAt = dto.createdAt,
            actionTimestamp = dto.actionTimestamp
        )
    }

    /**
     * Copies the four user fields one to one; a null sender DTO gives a null UserRef.
     */
    private fun mapSenderDtoToDomain(senderDto: NotificationSenderDto?): UserRef? {
        return senderDto?.let {
            UserRef(
                id = it.id,
                username = it.username,
                name = it.name,
                avatar = it.avatar
            )
        }
    }

    /**
     * Joins only while connected. A call made while disconnected is only logged, so the caller
     * must join again once the connection is up.
     */
    fun joinConversation(conversationId: String?) {
        if (conversationId.isNullOrBlank()) {
            Log.w(TAG, "Cannot join blank/null conversation ID.")
            return
        }
        if (isConnected()) {
            socket?.emit("join_conversation", conversationId)
            Log.d(TAG, "Emitting join_conversation for $conversationId")
        } else {
            Log.w(TAG, "Cannot join conversation, socket not connected.")
        }
    }

    /**
     * Same rules as joinConversation: blank ids are rejected, and calls while disconnected are
     * only logged.
     */
    fun leaveConversation(conversationId: String?) {
        if (conversationId.isNullOrBlank()) {
            Log.w(TAG, "Cannot leave blank/null conversation ID.")
            return
        }
        if (isConnected()) {
            socket?.emit("leave_conversation", conversationId)
            Log.d(TAG, "Emitting leave_conversation for $conversationId")
        } else {
            Log.w(TAG, "Cannot leave conversation, socket not connected.")
        }
    }

    /**
     * All three fields must be non-blank, so text made only of spaces is rejected. Nothing is
     * returned to the caller; a server-side failure comes back through messageErrorFlow.
     */
    fun sendMessage(receiverId: String?, text: String, conversationId: String?) {
        if (receiverId.isNullOrBlank() || conversationId.isNullOrBlank() || text.isBlank()) {
            Log.w(TAG, "Cannot send message with blank/null data. Receiver: $receiverId, Convo: $conversationId")
            return
        }
        if (isConnected()) {
            val messageData = JSONObject().apply {
                put("conversationId", conversationId)
                put("receiverId", receiverId)
                put("text", text)
            }
            // The payload keys conversationId, receiverId and text are what the server reads for
            // "send_message".
            socket?.emit("send_message", messageData)
            Log.d(TAG, "Emitting send_message to $receiverId in convo $conversationId")
        } else {
            Log.w(TAG, "Cannot send message, socket not connected.")
        }
    }

    /**
     * Shared by the socket listener and other callers through mapDtoListToDomain. Output is a
     * domain Comment with the author flattened into a UserRef.
     */
    object CommentMapper {
        fun mapDtoToDomain(dto: CommentResponse): Comment? {
            // A comment without an author object is dropped, since Comment needs a non-null
            // author.
            val userDto = dto.userId ?: return null
            return Comment(
                id = dto.id,
                regretId = dto.regretId.id,
                author = UserRef(
                    id = userDto.id,
                    username = userDto.username,
                    name = userDto.name,
                    avatar = userDto.avatar
                ),
                text = dto.text,
                parentId = dto.parentId,
                createdAt = dto.createdAt
            )
        }
        /**
         * Drops unmappable entries instead of failing. For example, three DTOs with one missing
         * author give a list of two comments.
         */
        fun mapDtoListToDomain(dtoList: List<CommentResponse>): List<Comment> {
            return dtoList.mapNotNull { mapDtoToDomain(it) }
        }
    }

    /**
     * Maps regrets from both the socket events and list responses into one domain shape.
     */
    object RegretMapper {
        fun mapDtoToDomain(dto: RegretResponse): Regret? {
            // As with comments, a regret whose author is missing maps to null.
            val userDto = dto.userId ?: return null
            return Regret(
                id = dto.id,
                text = dto.text,
                author = UserRef(
                    id = userDto.id,
                    username = userDto.username,
                    name = userDto.name,
                    avatar = userDto.avatar
                ),
                category = dto.category,
                year = dto.year,
                commentsCount = dto.commentsCount,
                bookmarksCount = dto.bookmarksCount,
                reactions = Regret.ReactionCounts(
                    heart = dto.reactions.heart,
                    relate = dto.reactions.relate,
                    insight = dto.reactions.insight,
                    empathy = dto.reactions.empathy,
                    strength = dto.reactions.strength
                ),
                createdAt = dto.createdAt,
                isAnonymous = dto.isAnonymous ?: false,
                currentUserReactionType = dto.currentUserReactionType,
                isBookmarkedByCurrentUser = dto.isBookmarkedByCurrentUser
            )
        }
        /**
         * Drops regrets without an author, so the result can be shorter than the input.
         */
        fun mapDtoListToDomain(dtoList: List<RegretResponse>): List<Regret> {
            return dtoList.mapNotNull { mapDtoToDomain(it) }
        }
    }

    /**
     * Resolves which side of a chat a message belongs to. Both the current user id and the sender
     * id are required; either missing gives null.
     */
    object MessageMapper {
        fun mapDtoToDomain(dto: MessageDto, currentUserId: String?): Message? {
            // Without the current user id, isSentByCurrentUser could not be set, so no message is
            // produced.
            if (currentUserId == null) {
                Log.e("MessageMapper", "Cannot map MessageDto without currentUserId")
                return null
            }

            val senderDto = dto.senderId
            val senderId = senderDto?.id

            // Both the sender object and its id must exist, because the id is compared with
            // currentUserId below.
            if (senderDto == null || senderId == null) {
                Log.e("MessageMapper", "MessageDto missing senderId.id")
                return null
            }

            return Message(
                id = dto.id,
                conversationId = dto.conversationId,
                senderId = senderId,
                senderUsername = senderDto.username ?: "Unknown",
                senderAvatar = senderDto.avatar,
                receiverId = dto.receiverId,
                text = dto.text,
                timestamp = dto.createdAt,
                isSentByCurrentUser = senderId == currentUserId
            )
        }
    }

    /**
     * Null when initialize() never ran or the profile request does not succeed, and in that case
     * every group message is marked as not sent by the current user.
     */
    private suspend fun getCurrentUserIdForMapping(): String? {
        return authRepositoryInstance?.let { repo ->
            when (val result = repo.getCurrentUserProfile()) {
                is ResultWrapper.Success -> result.data.id
                else -> null
            }
        }
    }

    /**
     * Only the sender id is required. currentUserId may be null, which simply makes
     * isSentByCurrentUser false.
     */
    private fun mapGroupMessageDtoToDomain(dto: GroupMessageDto, currentUserId: String?): GroupMessage? {
        val senderDto = dto.senderId
        val senderId = senderDto?.id // Sender must have an ID
        // Messages without a sender id are dropped, since isSentByCurrentUser depends on it.
        if (senderDto == null || senderId == null) {
            Log.e(TAG, "GroupMessage DTO missing sender ID")
            return null
        }

        // A missing username shows as "Unknown", and the avatar may stay null.
        return GroupMessage(
            communityId = dto.communityId,
            senderId = senderId,
            senderUsername = senderDto.username ?: "Unknown",
            senderAvatar = senderDto.avatar,
            text = dto.text,
            timestamp = dto.createdAt,
            isSentByCurrentUser = (senderId == currentUserId),
            // The server id, as on the REST path, so a message fetched both ways is kept once.
            pseudoId = dto.id
        )
    }


    /**
     * Blank or null ids return silently, unlike joinConversation, which logs a warning.
     */
    fun joinCommunityChat(communityId: String?) {
        if (communityId.isNullOrBlank()) return
        if (isConnected()) {
            socket?.emit("join_community_chat", communityId)
            Log.d(TAG, "Emitting join_community_chat for $communityId")
        } else {
            Log.w(TAG, "Cannot join community chat, socket not connected.")
        }
    }

    fun leaveCommunityChat(communityId: String?) {
        if (communityId.isNullOrBlank()) return
        if (isConnected()) {
            socket?.emit("leave_community_chat", communityId)
            Log.d(TAG, "Emitting leave_community_chat for $communityId")
        } else {
            Log.w(TAG, "Cannot leave community chat, socket not connected.")
        }
    }

    /**
     * A blank community id or blank text returns silently. The payload carries only communityId
     * and text, since the server knows the sender from the socket.
     */
    fun sendGroupMessage(communityId: String?, text: String) {
        if (communityId.isNullOrBlank() || text.isBlank()) return
        if (isConnected()) {
            val messageData = JSONObject().apply {
                put("communityId", communityId)
                put("text", text)
            }
            socket?.emit("send_group_message", messageData)
            Log.d(TAG, "Emitting send_group_message to community $communityId")
        } else {
            Log.w(TAG, "Cannot send group message, socket not connected.")
        }
    }

    /**
     * A generic emitter for events with no dedicated method. The data is always sent as a JSON
     * object.
     */
    fun emitEvent(eventName: String, data: Any?) {
        if (isConnected()) {
            try {
                // A JSONObject goes out as is. Anything else goes through Gson to JSON text and
                // then back into a JSONObject, so a list or plain string fails here and is caught
                // and logged instead of emitted.
                val jsonData = when (data) {
                    is JSONObject -> data
                    else -> data?.let { JSONObject(gson.toJson(it)) }
                }

                // Null data is sent as an empty object, so the server always receives one
                // argument.
                socket?.emit(eventName, jsonData ?: JSONObject())
                Log.d(TAG, "Emitting event '$eventName' with data: $jsonData")
            } catch (e: Exception) {
                Log.e(TAG, "Error preparing data for emitEvent '$eventName'", e)
            }
        } else {
            Log.w(TAG, "Cannot emit event '$eventName', socket not connected.")
        }
    }
}
