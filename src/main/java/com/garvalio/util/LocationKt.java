/*
 * Turns an Android Location into "latitude,longitude" text and encodes such text as a geohash.
 * geoHash parses both numbers, then halves the longitude and latitude ranges in turn. It packs one
 * bit per halving and emits one character for every five bits.
 */
package com.garvalio.util;

import android.location.Location;

public final class LocationKt {
    public static final String toCoordinateString(Location location) {
        return location != null ? String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()) : null;
    }

    /** The geohash, 1 to 12 characters, of "latitude,longitude" text; a fault when it is none. */
    public static String geoHash(String latLon, int precision) {
        String[] parts = latLon == null ? new String[0] : latLon.split(",");
        double[] point = new double[2];
        // Null text or a missing part throws ArrayIndexOutOfBoundsException, and a bad number
        // throws NumberFormatException. Both are RuntimeExceptions, so each one becomes the
        // ArithmeticException below.
        try {
            point[0] = Double.parseDouble(parts[0].trim());
            point[1] = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            throw new ArithmeticException("geoHash needs latitude,longitude");
        }
        double[][] range = {{-90, 90}, {-180, 180}};
        StringBuilder hash = new StringBuilder();
        // Precision is clamped, so 0 or less gives 1 character and anything above 12 gives 12.
        int length = Math.max(1, Math.min(precision, 12));
        // axis starts at 1, so the first bit splits longitude, the second latitude, and so on in
        // alternation.
        for (int bit = 0, ch = 0, axis = 1; hash.length() < length; axis = 1 - axis) {
            double mid = (range[axis][0] + range[axis][1]) / 2;
            boolean upper = point[axis] >= mid;
            // For example, longitude 10 against the range -180..180 gives mid 0 and upper true, so
            // the range becomes 0..180 and bit 1 is shifted in.
            range[axis][upper ? 0 : 1] = mid;
            ch = (ch << 1) | (upper ? 1 : 0);
            if (++bit == 5) {
                hash.append("0123456789bcdefghjkmnpqrstuvwxyz".charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
