package app.auth

/**
 * Biometric classes reported by getEnrolledBiometrics.
 */
enum class BiometricType {
    WEAK,
    STRONG,
}
