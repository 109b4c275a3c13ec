package m4

/**
 * Completes channel result callbacks.
 */
object g1_2 {
    /**
     * Sends [result], wrapped as a one-element list, through the reply that [callback] holds.
     */
    @JvmStatic
    fun a(
        callback: f6.h,
        result: Any?,
    ) {
        callback.reply.reply(qa.b(result))
    }
}
