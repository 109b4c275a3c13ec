/*
 * Relays each location fix from the platform listener to the activity's finishLocationRequest,
 * passing null as the second argument.
 */
package app.backup;

import android.location.Location;
import android.location.LocationListener;

import com.eldezo.noko.MainActivity;

public final class LocationUpdater implements LocationListener {
    public final MainActivity activity;

    public LocationUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLocationChanged(Location location) {
        this.activity.finishLocationRequest(location, null);
    }
}
