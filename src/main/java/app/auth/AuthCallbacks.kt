package app.auth

/**
 * Completes channel result callbacks.
 */
object AuthCallbacks {
    /**
     * Sends [result], wrapped as a one-element list, through the reply that [callback] holds.
     */
    @JvmStatic
    fun complete(
        callback: AuthCallback,
        result: Any?,
    ) {
        callback.reply.reply(Replies.wrap(result))
    }
}
