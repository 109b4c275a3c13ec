package app.auth

/**
 * Result codes of an authenticate call.
 */
enum class AuthError {
    SUCCESS,
    FAILURE,
    ERROR,
    ALREADY_IN_PROGRESS,
    NO_ACTIVITY,
    NOT_FRAGMENT_ACTIVITY,
    NO_CREDENTIALS,
}
