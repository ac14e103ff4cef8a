package com.garvalio.util;

import android.location.Location;

public final class LocationKt {
    public static final String toCoordinateString(Location $this$toCoordinateString) {
        // Gives "latitude,longitude" with no space, or null for a null location.
        return $this$toCoordinateString != null ? String.valueOf($this$toCoordinateString.getLatitude()) + "," + String.valueOf($this$toCoordinateString.getLongitude()) : null;
    }
}
