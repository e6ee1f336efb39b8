package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Finds where the device is, for location replies in chats. It hands back the newest fix any
 * provider already holds, so no wait on the radio is needed; null when none is known.
 */
public final class LocationHelper {

    /** Gets the fix once it is known. */
    public interface LocationListener {
        void onLocationReceived(Location location);
    }

    /** Needs the location permission; the caller checks it. */
    @SuppressWarnings("MissingPermission")
    public void requestLocation(Context context, LocationListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        }
        listener.onLocationReceived(best);
    }
}
