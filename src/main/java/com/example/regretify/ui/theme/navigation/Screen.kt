/*
 * Defines each navigation destination as a singleton holding its route pattern. A pattern with
 * braces, such as {communityId}, takes a path argument, and each such object adds createRoute to
 * fill it in, e.g. CommunityDetail.createRoute("c1") gives "community_detail/c1". Callers build
 * concrete routes with createRoute, while the route field holds the pattern form.
 */
package com.example.regretify.ui.theme.navigation

sealed class Screen(val route: String) {
    /**
     * These names are instance vals, so they are read through an object such as
     * Screen.Chat.ARG_RECIPIENT_ID. Each string matches a placeholder used in the patterns below.
     */
    val ARG_RECIPIENT_ID = "recipientId"
    val ARG_CONVERSATION_ID = "conversationId"
    val ARG_COMMUNITY_ID = "communityId"
    val ARG_USER_ID = "userId"

    object Onboarding : Screen("onboarding")
    object Login : Screen("login")
    object MainAppHost : Screen("main_app_host")
    object Feed : Screen("feed")
    object Profile : Screen("profile")
    object EditProfile : Screen("edit_profile")
    object Notifications : Screen("notifications")
    object Friends : Screen("friends")
    object Search : Screen("search")
    object Splash : Screen("splash")

    object Bookmarks : Screen("bookmarks")

    object CommunityList : Screen("community_list")

    object CommunityCreate : Screen("community_create")

    object CommunityDetail : Screen("community_detail/{communityId}") {
        fun createRoute(communityId: String) = "community_detail/$communityId"
    }

    /**
     * EditRegret and RegretDetail both take regretId but use different prefixes, so the same id
     * opens different screens.
     */
    object EditRegret : Screen("edit_regret/{regretId}") {
        fun createRoute(regretId: String) = "edit_regret/$regretId"
    }

    object UserProfile : Screen("user_profile/{userId}") {
        fun createRoute(userId: String) = "user_profile/$userId"
    }

    object CreateRegret : Screen("create_regret")

    object RegretDetail : Screen("regret_detail/{regretId}") {
        fun createRoute(regretId: String) = "regret_detail/$regretId"
    }

    object GroupChat : Screen("group_chat/{communityId}") {
        fun createRoute(communityId: String) = "group_chat/$communityId"
    }

    object ConversationsList : Screen("conversations")
    object Chat : Screen("chat/{recipientId}?conversationId={conversationId}") {
        /**
         * conversationId is an optional query argument: a null one is left out, e.g.
         * createRoute("u1") gives "chat/u1", and the screen then receives null.
         */
        fun createRoute(recipientId: String, conversationId: String? = null): String {
            return "chat/$recipientId" + (conversationId?.let { "?conversationId=$it" } ?: "")
        }
    }
}
