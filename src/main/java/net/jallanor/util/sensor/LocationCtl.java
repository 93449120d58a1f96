/*
 * Requests fused location updates at an interval the caller chooses, keeps the most recent fix,
 * and notifies the listener inherited from SensorBaseCtl after each batch. startLocation first
 * cancels any pending retry and removes an existing request. It then either requests updates, when
 * a provider is on and a location permission is held, or posts RetryRunnable on the main looper to
 * try again after the same interval. An interval of zero only stops. The callback writes
 * lastLocationData while holding the LocationCtl monitor, and getLastLocationData reads it under
 * that same lock.
 */
package net.jallanor.util.sensor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;

import net.jallanor.util.data.LocationData;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.task.ApiTaskManager;

public class LocationCtl extends SensorBaseCtl {

    /**
     * Latest fix, or null before the first one; written by the callback and read by
     * getLastLocationData, both while holding the LocationCtl monitor.
     */
    LocationData lastLocationData;

    /**
     * Interval last passed to startLocation and reused by RetryRunnable; zero means stopped.
     */
    private long mRequestMillis = 0;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private CustomLocationCallback mCustomLocationCallback = new CustomLocationCallback();

    RetryRunnable retryRunnable = new RetryRunnable();
    private Handler mHandler;

    public LocationCtl(Context context, ApiTaskManager apiTaskManager, GoogleApiClient googleApiClient) {
        super(context, apiTaskManager);

        mGoogleApiClient = googleApiClient;

        mHandler = new Handler(Looper.getMainLooper());

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

    }

    public LocationData getLastLocationData() {

        synchronized (this) {
            // Callers get a new LocationData built from the stored one, not the field's own
            // instance.
            return (lastLocationData != null) ? new LocationData(lastLocationData) : null;
        }
    }

    public long getRequestInterval() {
        return mRequestMillis;
    }

    public boolean isLocationEnabled() {

        boolean enabled = false;

        // Reports false while the Google API client is disconnected, even if providers are on;
        // otherwise true when either the GPS or the network provider is enabled.
        if (mGoogleApiClient.isConnected()){

            LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!enabled){
                enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }

        return enabled;
    }

    public boolean isRequesting() {
        return (mLocationRequest != null);
    }

    @SuppressLint("MissingPermission")
    public void startLocation(long millis) {

        boolean permissionGranted = false;

        // Removing the pending retry first stops an earlier retry from running after this call has
        // already set up or stopped the request.
        mHandler.removeCallbacks(retryRunnable);

        if (mLocationRequest != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mCustomLocationCallback);
            mLocationRequest = null;
        }

        // Zero means stop: any request was removed above, and permissionGranted is set so no retry
        // is posted.
        if (millis != 0) {

            // request location update
            if (isLocationEnabled()){

                Debug.Develop("startLocation millis=" + millis);

                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(millis);
                // Besides the interval, updates require a 1 meter move and arrive at most once per
                // second, however small millis is.
                mLocationRequest.setSmallestDisplacement(1.0f);  // 1meter
                mLocationRequest.setFastestInterval(1000);

                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ||
                        ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // パーミッション付与OKだからここで処理をする
                    mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mCustomLocationCallback, null);
                    permissionGranted = true;
                }
            }
        } else {
            // no request is needed to stop location
            permissionGranted = true;
        }

        // retry later when the request could not be made
        if (!permissionGranted) {
            // A disabled provider and a missing permission both land here. With millis of 30000,
            // the next attempt runs 30 seconds later on the main thread, and it repeats until a
            // request succeeds or a stop cancels it.
            mLocationRequest = null;
            mHandler.postDelayed(retryRunnable, millis);
        }

        // Stored even when the request failed, so the retry uses the same interval.
        mRequestMillis = millis;
    }

    public void stopLocation() {
        // Retries are always cancelled. Updates are always removed.
        mHandler.removeCallbacks(retryRunnable);
        mFusedLocationProviderClient.removeLocationUpdates(mCustomLocationCallback);
    }

    /**
     * Posted on the main looper by startLocation; it calls startLocation again with the stored
     * interval.
     */
    class RetryRunnable implements Runnable {

        @Override
        public void run() {
            startLocation(mRequestMillis);
        }
    }

    class CustomLocationCallback extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Each location in the batch overwrites lastLocationData, so only the last one stays.
            // It is stamped with the clock time when the callback runs, and the listener is
            // notified once per batch.
            synchronized (this) {
                for (Location location : locationResult.getLocations()) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    Debug.Info("onLocationResult longitude=" + longitude + "/latitude=" + latitude);

                    synchronized (LocationCtl.this) {
                        lastLocationData = new LocationData(Calendar.getInstance().getTimeInMillis(),
                                latitude, longitude);
                    }
                }

                notifyDataChanged();
            }
        }
    }
}
