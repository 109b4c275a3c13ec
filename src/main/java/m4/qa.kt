package m4

/**
 * Reply wrapping for the message channels.
 */
object qa {
    /**
     * Wraps a successful result as a one-element list.
     */
    @JvmStatic
    fun b(value: Any?): List<Any?> = listOf(value)
}
