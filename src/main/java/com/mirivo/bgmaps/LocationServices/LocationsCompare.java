package com.mirivo.bgmaps.LocationServices;

import android.location.Location;

/**
 * A simple location compare class
 *
 */
public class LocationsCompare {

    /**
     * If the new value is older than the current one
     *
     * @param poLocation
     * @param currentGPS
     * @return
     */
    public static boolean OldLocation(final Location poLocation, final GPS_work currentGPS) {
        //without a current position, only locations older than 10 minutes are old
        if ((currentGPS == null) && ((System.currentTimeMillis() - poLocation.getTime()) <= 600000))
            return (false);

        // With a current fix, only a strictly earlier time counts as old, so equal times pass.
        // With no fix, an 11-minute-old location gives true.
        if (currentGPS == null)
            return (true);
        else if (poLocation.getTime() < currentGPS.DT)
            return (true);
        else
            return (false);
    }


    /**
     * If the new value has error more then 1000
     *
     * @param poLocation
     * @return
     */
    public static boolean BigError(final Location poLocation) {
        // Only a reported accuracy counts: exactly 1000 still passes, and a fix without accuracy
        // is never too big.
        return (poLocation.hasAccuracy() && (poLocation.getAccuracy() > 1000));
    }

}
