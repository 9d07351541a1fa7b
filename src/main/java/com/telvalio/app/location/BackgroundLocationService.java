package com.telvalio.app.location;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.telvalio.app.receiver.LocationUpdateReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes GPS and network location updates. Each fix is broadcast as "LocationBroadCast" for the
 * map and, while "isMyLocationEnable" is on, written to Users/<userId> in Firebase for friends who
 * follow this user and sent to the server through LocationUpdateReceiver.
 */
public class BackgroundLocationService extends Service implements LocationListener {

    private static final String TAG = "BackgroundLocation";
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private LocationManager mLocationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        requestUpdates(LocationManager.GPS_PROVIDER);
        requestUpdates(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    private void requestUpdates(String provider) {
        // A provider the device lacks throws IllegalArgumentException; the other one still runs.
        try {
            mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // MainFragment registers its receiver on the activity context and reads both as doubles.
        Intent intent = new Intent("LocationBroadCast");
        intent.setPackage(getPackageName());
        intent.putExtra("Latitude", location.getLatitude());
        intent.putExtra("Longitude", location.getLongitude());
        sendBroadcast(intent);

        SharedPreferences prefs = getSharedPreferences("Find me", MODE_PRIVATE);
        String userId = prefs.getString("userId", "");
        if (TextUtils.isEmpty(userId) || !prefs.getBoolean("isMyLocationEnable", false)) {
            return;
        }
        Map<String, Object> update = new HashMap<>();
        update.put("latitude", location.getLatitude());
        update.put("longitude", location.getLongitude());
        FirebaseDatabase.getInstance().getReference().child("Users/" + userId).updateChildren(update);

        // The receiver posts the fix that it is given.
        sendBroadcast(new Intent(this, LocationUpdateReceiver.class)
                .putExtra("Latitude", location.getLatitude()).putExtra("Longitude", location.getLongitude()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
