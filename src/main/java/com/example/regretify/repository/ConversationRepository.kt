package com.example.regretify.repository

import com.example.regretify.models.domain.ConversationPreview
import com.example.regretify.models.domain.Message
import com.example.regretify.utils.ResultWrapper

// --- Interface for Conversation Repository ---
/**
 * Repository interface for managing conversations and direct messages.
 */
interface ConversationRepository {
    suspend fun findOrCreateConversation(friendId: String): ResultWrapper<String>
    suspend fun getConversations(): ResultWrapper<List<ConversationPreview>>
    /**
     * Callers pass page and limit straight through; the list holds only that page.
     */
    suspend fun getMessages(conversationId: String, page: Int, limit: Int): ResultWrapper<List<Message>>
}
