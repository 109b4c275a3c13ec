// Stand-in for androidx.biometric.BiometricPrompt (served only as an AAR): keeps the callback;
// authenticate(promptInfo) records the shown prompt, which a test or the start answers through
// the callback, as the user would on a device; cancelAuthentication() takes the prompt down again.
package androidx.biometric;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricPrompt {
    /** Stand-in for BiometricPrompt.AuthenticationCallback. */
    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded() {
        }

        public void onAuthenticationFailed() {
        }
    }

    /** Stand-in for BiometricPrompt.PromptInfo: the prompt's texts and allowed authenticators. */
    public static class PromptInfo {
        public final CharSequence title;
        public final CharSequence description;
        public final CharSequence negativeButtonText;
        public final int allowedAuthenticators;

        public PromptInfo(CharSequence title, CharSequence description, CharSequence negativeButtonText,
                int allowedAuthenticators) {
            this.title = title;
            this.description = description;
            this.negativeButtonText = negativeButtonText;
            this.allowedAuthenticators = allowedAuthenticators;
        }
    }

    public final AuthenticationCallback callback;
    public PromptInfo shown;

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        this.callback = callback;
    }

    public void authenticate(PromptInfo promptInfo) {
        shown = promptInfo;
    }

    public void cancelAuthentication() {
        shown = null;
    }
}
