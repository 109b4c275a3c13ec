package app.auth

/**
 * Texts shown on the authentication prompt.
 */
data class AuthStrings(
    val reason: String,
    val signInTitle: String,
    val cancelButton: String,
)
