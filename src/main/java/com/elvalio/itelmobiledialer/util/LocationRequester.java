package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.location.Location;

import com.elvalio.itelmobiledialer.ims.LocationHelper;
import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Answers a chat partner's location request: the device's position goes to them as a
 * "location:{{latitude,longitude}}" message, the form MimeTypeResolver reads as a location.
 */
public final class LocationRequester {

    private LocationRequester() {
    }

    /** Nothing is sent while the position or the signalling link is unknown. */
    public static void request(Context context, final String number) {
        new LocationHelper().requestLocation(context, new LocationHelper.LocationListener() {
            @Override
            public void onLocationReceived(Location location) {
                if (location != null && DialerService.sipProvider != null) {
                    String text = "location:{{" + location.getLatitude() + "," + location.getLongitude() + "}}";
                    DialerService.sipProvider.sendMessage(number, text, false, NumberFormatter.getDefaultMessageType(), null);
                }
            }
        });
    }
}
