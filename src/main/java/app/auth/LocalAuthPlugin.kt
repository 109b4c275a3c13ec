package app.auth

import android.app.Activity
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager

import androidx.lifecycle.Lifecycle

import java.util.concurrent.atomic.AtomicBoolean

/**
 * State of the local authentication calls: the activity and managers they read, and the running session.
 */
class LocalAuthPlugin(
    var activity: Activity?,
    val keyguardManager: KeyguardManager?,
    val biometricManager: BiometricManager?,
    var lifecycle: Lifecycle?,
) : AuthHostContract {
    val authInProgress = AtomicBoolean(false)
    var authSession: AuthSession? = null

    /**
     * Stops the running session, if any, and clears the in-progress flag. Answers whether a session was stopped.
     */
    fun stopAuthentication(): Boolean {
        val session = authSession
        authSession = null
        authInProgress.set(false)
        if (session == null) {
            return false
        }
        session.stop()
        return true
    }
}
