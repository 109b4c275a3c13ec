package app.auth

/**
 * Options of an authenticate call; [biometricOnly] forbids the device credential.
 */
data class AuthOptions(
    val biometricOnly: Boolean,
)
