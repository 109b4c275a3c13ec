// Stand-in for androidx.activity's OnBackPressedDispatcher: its registrations and in-progress gesture.
package dispatch;

import callbacks.BackPressedRegistration;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class BackDispatcher {
    public final ArrayList<BackPressedRegistration> registrations = new ArrayList<>();
    public final LinkedHashSet<BackPressedRegistration> activeRegistrations = new LinkedHashSet<>();
    public Object inProgressRegistration;
    public int progressState;
    public Object progressEvent;

    /**
     * Empty here; androidx recomputes whether any callback is enabled.
     */
    public void refreshEnabledState() {
    }
}
