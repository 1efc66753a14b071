/*
 * The application object serves as a hand-built dependency container: each shared service is
 * created on first access through a lazy property and reused for the life of the process.
 * Construction follows a chain: preferences back the token store, the token store feeds Retrofit,
 * Retrofit yields the API service, and every repository is built from that service plus one shared
 * Gson. The conversation and group-message repositories also take the auth repository. onCreate
 * passes the token and auth repositories to the Socket.IO singleton.
 */
package com.example.regretify

import android.app.Application
import com.example.regretify.data.local.UserPreferences
import com.example.regretify.network.ApiService
import com.example.regretify.network.RetrofitClient
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.AuthRepositoryImpl
import com.example.regretify.repository.BookmarkRepository
import com.example.regretify.repository.BookmarkRepositoryImpl
import com.example.regretify.repository.CommentRepository
import com.example.regretify.repository.CommentRepositoryImpl
import com.example.regretify.repository.CommunityRepository
import com.example.regretify.repository.CommunityRepositoryImpl
import com.example.regretify.repository.ConversationRepository
import com.example.regretify.repository.ConversationRepositoryImpl
import com.example.regretify.repository.FriendRepository
import com.example.regretify.repository.FriendRepositoryImpl
import com.example.regretify.repository.GroupMessageRepository
import com.example.regretify.repository.GroupMessageRepositoryImpl
import com.example.regretify.repository.MembershipRepository
import com.example.regretify.repository.MembershipRepositoryImpl
import com.example.regretify.repository.NotificationRepository
import com.example.regretify.repository.NotificationRepositoryImpl
import com.example.regretify.repository.ReactionRepository
import com.example.regretify.repository.ReactionRepositoryImpl
import com.example.regretify.repository.RegretRepository
import com.example.regretify.repository.RegretRepositoryImpl
import com.example.regretify.repository.SearchRepository
import com.example.regretify.repository.SearchRepositoryImpl
import com.example.regretify.repository.TokenRepository
import com.example.regretify.repository.TokenRepositoryImpl
import com.example.regretify.repository.UserRepository
import com.example.regretify.repository.UserRepositoryImpl
import com.google.gson.Gson
import retrofit2.Retrofit

class RegretifyApplication : Application() {
    
    // Lazy initialization for shared instances
    val gson: Gson by lazy { Gson() }
    
    /**
     * Exposes the SocketIoManager object itself, the same instance that onCreate initializes, so
     * the lazy wrapper never creates a second one.
     */
    val socketIoManager: SocketIoManager by lazy { SocketIoManager }
    
    /**
     * Being lazy keeps applicationContext from being read while the Application is still being
     * constructed, before the framework has attached its context. Kotlin's default lazy is
     * synchronized, so concurrent first access still yields a single instance of each property
     * here.
     */
    val userPreferences: UserPreferences by lazy {
        UserPreferences(applicationContext)
    }
    
    /**
     * One token store serves both Retrofit and the Socket.IO setup, so both read the same stored
     * tokens.
     */
    val tokenRepository: TokenRepository by lazy {
        TokenRepositoryImpl(userPreferences)
    }
    
    /**
     * Reading retrofit first builds tokenRepository and, through it, userPreferences.
     */
    val retrofit: Retrofit by lazy {
        RetrofitClient.createRetrofit(tokenRepository)
    }
    
    val apiService: ApiService by lazy {
        RetrofitClient.createApiService(retrofit)
    }
    
    /**
     * Among the repositories, only this one receives the token repository directly.
     */
    val authRepository: AuthRepository by lazy {
        AuthRepositoryImpl(apiService, tokenRepository, gson)
    }
    
    val regretRepository: RegretRepository by lazy {
        RegretRepositoryImpl(apiService, gson)
    }
    
    val commentRepository: CommentRepository by lazy {
        CommentRepositoryImpl(apiService, gson)
    }
    
    val userRepository: UserRepository by lazy {
        UserRepositoryImpl(apiService, gson)
    }
    
    val reactionRepository: ReactionRepository by lazy {
        ReactionRepositoryImpl(apiService, gson)
    }
    
    val bookmarkRepository: BookmarkRepository by lazy {
        BookmarkRepositoryImpl(apiService, gson)
    }
    
    val friendRepository: FriendRepository by lazy {
        FriendRepositoryImpl(apiService, gson)
    }
    
    val searchRepository: SearchRepository by lazy {
        SearchRepositoryImpl(apiService, gson)
    }
    
    /**
     * Also depends on authRepository, so the first read of this property builds the auth
     * repository too if it does not exist yet.
     */
    val conversationRepository: ConversationRepository by lazy {
        ConversationRepositoryImpl(apiService, gson, authRepository)
    }

    val notificationRepository: NotificationRepository by lazy {
        NotificationRepositoryImpl(apiService, gson)
    }

    val communityRepository: CommunityRepository by lazy {
        CommunityRepositoryImpl(apiService, gson)
    }

    val membershipRepository: MembershipRepository by lazy {
        MembershipRepositoryImpl(apiService, gson)
    }

    val groupMessageRepository: GroupMessageRepository by lazy {
        GroupMessageRepositoryImpl(apiService, gson, authRepository)
    }
    
    override fun onCreate() {
        // The framework requires super.onCreate(). The initialize call that follows reads
        // tokenRepository and authRepository, so by the end of onCreate the preferences, token
        // store, Retrofit, API service, Gson and auth repository have all been created.
        super.onCreate()
        
        // Initialize Socket.IO with dependencies
        SocketIoManager.initialize(tokenRepository, authRepository)
    }
}
