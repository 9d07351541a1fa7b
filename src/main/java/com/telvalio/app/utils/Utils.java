package com.telvalio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Device helpers: address lookups through the Geocoder, the battery state, permissions and the
 * URL shortener.
 */
public class Utils {

    /**
     * The first address line for the position, or "" when the Geocoder finds none or the values
     * are not numbers.
     */
    public static String GetAddress(Context context, String lat, String lng) {
        try {
            List<Address> addresses = new Geocoder(context)
                    .getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null)
                return addresses.get(0).getAddressLine(0);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True while a charger (AC, USB or wireless) is plugged in.
     */
    public static boolean isConnected(Context context) {
        Intent battery = getBatteryStatus(context);
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * The battery level from 0 to 100, or 0 when the battery state is unknown.
     */
    public static int getBatteryPercentage(Context context) {
        Intent battery = getBatteryStatus(context);
        if (battery == null)
            return 0;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0)
            return 0;
        return level * 100 / scale;
    }

    // The sticky ACTION_BATTERY_CHANGED broadcast; no receiver is registered.
    private static Intent getBatteryStatus(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The position of the first place the Geocoder finds for the name, or null when there is none.
     */
    public static LatLng getLatLngFromName(Context context, String name) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(name, 1);
            if (addresses != null && !addresses.isEmpty())
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when every one of the permissions is granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Posts {"longUrl": longUrl} to the shortener and returns its JSON answer, whose "id" is the
     * short link, or null on any failure. Blocks, so it runs off the UI thread.
     */
    public static String shorten(String longUrl) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("longUrl", longUrl);
            connection = (HttpURLConnection) new URL(UrlUtils.SHORTENER_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() / 100 != 2)
                return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                result.append(line);
            reader.close();
            return result.toString();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
