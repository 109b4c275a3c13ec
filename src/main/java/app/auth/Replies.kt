package app.auth

/**
 * Reply wrapping for the message channels.
 */
object Replies {
    /**
     * Wraps a successful result as a one-element list.
     */
    @JvmStatic
    fun wrap(value: Any?): List<Any?> = listOf(value)
}
