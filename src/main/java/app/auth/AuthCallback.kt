package app.auth

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Authenticate's result callback, holding the channel's [reply].
 */
class AuthCallback(
    val reply: BasicMessageChannel.Reply<Any?>,
)
