package f6

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Result callback of a channel call, holding the channel's [reply]; kind 3 is authenticate's.
 */
class h(
    val reply: BasicMessageChannel.Reply<Any?>,
    val kind: Int,
)
