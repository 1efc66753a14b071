/*
 * Holds compile-time string constants: REST endpoint paths to join with a base URL and API prefix,
 * a preferences file name and its auth-token key, and a socket path with socket event names.
 */
package com.example.regretify.utils

object Constants {
    const val BASE_URL = "https://backend.example"
    const val API_PREFIX = "api/"
    const val ENDPOINT_REGISTER = "auth/register"
    const val ENDPOINT_LOGIN = "auth/login"
    const val ENDPOINT_REGRETS = "regrets"
    /**
     * Braced segments here and in the regret comments path are template placeholders, filled in
     * with an identifier for each request.
     */
    const val ENDPOINT_REGRET_DETAIL = "regrets/{id}"
    const val ENDPOINT_COMMENTS = "comments"
    const val ENDPOINT_REGRET_COMMENTS = "comments/{regretId}"
    const val PREFS_NAME = "regretify_prefs"
    const val PREFS_KEY_AUTH_TOKEN = "auth_token"
    const val SOCKET_PATH = "/socket.io"
    // --- Socket Event Names ---
    const val EVENT_CONNECT = "connect"
    const val EVENT_DISCONNECT = "disconnect"
    const val EVENT_CONNECT_ERROR = "connect_error"
    const val EVENT_SEND_COMMENT = "send_comment"
    const val EVENT_SEND_REACTION = "send_reaction"
    const val EVENT_NEW_COMMENT = "new_comment"
    const val EVENT_NEW_REGRET = "new_regret"
    const val EVENT_REGRET_DELETED = "regret_deleted"
    const val EVENT_NEW_REACTION = "new_reaction"
}
