// Stand-in for androidx.activity's OnBackPressedCallback: enabled, and the cancel hook (empty by default).
package navigation;

public class BackCallback {
    public boolean enabled;

    public void handleCancelled() {
    }
}
