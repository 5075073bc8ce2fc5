/*
 * Computes a bearing in degrees clockwise from north between two locations, keeping inputs and
 * results in shared static fields. The constructor sets the start to the last network-provider fix
 * and sets a fixed target, which testLocation then measures, so the constructor must run first.
 */
package com.velvotro.android.lcf.demos;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

/**
 * Attempt at getting bearing.
 */
public class PMGetBearing {
    public static LocationManager lm = null;
    public static Location before = null;
    public static Location after = new Location("null");
    public static Point pBefore = null;
    public static Point pAfter = null;
    public static float res;

    PMGetBearing(Context con) {
        lm = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
        before = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        after.setLongitude(-79.387298584);
        after.setLatitude(43.6418991089);
    }

    public static float calculateBearing(Location before, Location after) {
        pBefore = location2Point(before);
        pAfter = location2Point(after);

        // Negating atan2's angle from east and adding 90 turns it into an angle clockwise from
        // north; due west gives -180+90 = -90.
        res = -(float) (Math.atan2(pAfter.y - pBefore.y, pAfter.x - pBefore.x) * 180d / Math.PI) + 90;

        // Raw values lie in [-90, 270); adding 360 maps -90 to 270.
        if (res < 0) {
            return res + 360;
        }
        return res;

    }

    public static Point location2Point(Location aLocation) {
        Point result = new Point(
                (int)(aLocation.getLongitude() * 1E6),
                (int)(aLocation.getLatitude() * 1E6));
        return result;
    }

    public static float testLocation(Context con) {
        return calculateBearing(before, after);
    }

}
