package app.auth

/**
 * Outcome of an authenticate call.
 */
data class AuthResult(
    val code: AuthError,
    val errorMessage: String?,
)
