/*
 * Gets a single device location and hands it to a LocationCallback on the handler's thread.
 * requestLocation tries the network provider first, with a 10 s timeout, and goes to GPS, with a
 * 30 s timeout, when there is no network provider, when the network provider times out or when its
 * fix is not accurate. The listeners and timeout Runnables share the handler, lastLocation and the
 * callback. requestLocation must set the callback before any result is posted.
 * getLocationWithDialog shows a progress dialog during the request and dismisses it when a result
 * arrives.
 */
package com.garvalio.common

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.garvalio.StringIds

@SuppressLint("MissingPermission")
class LocationFetcher(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so all timeouts and
     * results run on that thread.
     */
    private val handler = Handler()
    /**
     * Holds an inexact network fix so that the GPS listener or the GPS timeout can still report
     * it. It stays null when GPS was started directly.
     */
    private var lastLocation : Location? = null
    /**
     * Fires when GPS gives no fix within 30 s. It stops GPS updates and posts the kept network
     * fix, which may be null.
     */
    private val gpsTimeout = Runnable {
        Log.d("SF", "GPS Timeout")
        locationManager.removeUpdates(gpsListener)
        postResult(lastLocation)
    }
    // Falls back to GPS when the network provider does not answer in time
    private val networkTimeout = Runnable {
        Log.d("SF", "Network Timeout")
        locationManager.removeUpdates(networkListener)
        // When neither provider answers usefully, the result is null.
        if (!startGps()) {
            postResult(null)
        }
    }
    private val gpsListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.d("SF", "Got GPS location " + location.accuracy)
            // Cancelling the timeout before posting keeps it from posting a second result later.
            handler.removeCallbacks(gpsTimeout)
            locationManager.removeUpdates(this)
            if (isAccurate(location)) {
                postResult(location)
            }
            else {
                // For example, a GPS fix of 350 m and a kept network fix of 250 m posts the
                // network fix.
                postResult(pickBetterLocation(location, lastLocation))
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }
    private val networkListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.d("SF", "Got Network location " + location.accuracy)
            handler.removeCallbacks(networkTimeout)
            locationManager.removeUpdates(this)
            if (isAccurate(location)) {
                postResult(location)
            }
            else {
                // Keep the rough fix and try to improve it with GPS
                lastLocation = location
                // If GPS is not enabled, the rough fix is still posted instead of nothing.
                if (!startGps()) {
                    postResult(location)
                }
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }
    /**
     * Set by requestLocation. postResult dereferences it with !!, so it must be set before any
     * result.
     */
    private var listener: LocationCallback? = null

    interface LocationCallback {
        fun onLocation(location: Location?)
    }

    /**
     * Returns false when GPS is not among the enabled providers. Otherwise it registers
     * gpsListener with a minimum time of 0 and a minimum distance of 0, and arms the 30 s timeout.
     */
    private fun startGps() : Boolean{
        val providers = locationManager.getProviders(true)
        if (providers != null && providers.contains(LocationManager.GPS_PROVIDER)) {
            Log.d("SF", "Checking GPS")
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, gpsListener)
            handler.postDelayed(gpsTimeout, 30000L)
            return true
        } else {
            Log.d("SF", "No GPS Provider")
            return false
        }

    }
    // Returns the more accurate of two fixes; the new one wins when accuracy cannot be compared
    private fun pickBetterLocation(newLocation : Location?, oldLocation : Location?) : Location? {
        if (newLocation == null) {
            return oldLocation
        }
        if (oldLocation == null) {
            return newLocation
        }
        // For example, a new fix of 120 m against an old fix of 80 m returns the old fix.
        if (!newLocation.hasAccuracy() || !oldLocation.hasAccuracy() || newLocation.accuracy < oldLocation.accuracy) {
            return newLocation;
        }
        return oldLocation
    }

    private fun postResult(location: Location?) {
        // Because the result is posted, the callback runs after the current call returns, even for
        // the immediate null results in requestLocation.
        handler.post {
            Log.d(
                "SF",
                "Sending Result " + (location?.accuracy?.toString() ?: "NULL")
            )
            listener!!.onLocation(location)
        }
    }

    fun requestLocation(callback: LocationCallback) {
        listener = callback
        val providers = locationManager.getProviders(true)
        // getProviders(true) lists only enabled providers, so an empty list means location is
        // switched off.
        if (providers.isEmpty()) {
            Log.d("SF", "No Location Providers")
            postResult(null)
            return
        }
        // The network provider is preferred, and GPS is tried first only when no network provider
        // is enabled.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            Log.d("SF", "Checking Network")
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, networkListener)
            handler.postDelayed(networkTimeout, 10000L)
            return

        } else if (startGps()) {
            Log.d("SF", "Using gPSLocation")
            return
        }
        postResult(null)
    }

    // Clamps a timestamp from the future to now; a fix counts as accurate below 200 m
    fun isAccurate(location: Location?): Boolean {
        if (location != null) {
            val now = System.currentTimeMillis()
            // This changes the caller's Location object itself, not a copy.
            if (location.time > now) {
                location.time = now
            }
            return location.accuracy < 200
        }
        return false
    }

    companion object {

        fun getLocationWithDialog(context: Context, listener: LocationCallback) {
            Log.d("SF", "getLocationWithDlg...")
            val dialog = ProgressDialog.show(
                context,
                context.getString(StringIds.locationDialogTitle),
                context.getString(StringIds.locationDialogMessage)
            )
            // Each call builds a new fetcher, and the wrapping callback closes the dialog before
            // passing the location on.
            LocationFetcher(context).requestLocation(LocationDialogCallback(dialog, listener))
        }
    }
    /**
     * Dismisses the dialog first and then forwards the location, which may be null, to the
     * caller's callback unchanged.
     */
    private class LocationDialogCallback (private val dialog : ProgressDialog, private val listener: LocationCallback): LocationCallback {
            override fun onLocation(location: Location?) {
                dialog.dismiss()
                Log.d("SF", "getLocationWithDlg...Done")
                listener.onLocation(location)
            }
        }

}
