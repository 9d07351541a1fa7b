package com.telvalio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.utils.GetLocation;
import com.telvalio.app.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the device location, address, battery level and charging flag to the server when a
 * broadcast arrives.
 */
public class LocationUpdateReceiver extends BroadcastReceiver {

	private SharedPreferences mPrefs;
	String user_name ="";
	String address ="";
	int    batery_percentage =10;
	int    charging_status =1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The fix that the sender gives, as it is.
		if (intent.hasExtra("Latitude")) {
			sendToServer(context, intent.getDoubleExtra("Latitude", 0), intent.getDoubleExtra("Longitude", 0));
			return;
		}
		// Without a fix in the intent, nothing is sent when canGetLocation is false.
		GetLocation gps = new GetLocation(context);

		// check if got the location
		if (gps.canGetLocation()) {

			sendToServer(context,  gps.getLatitude(), gps.getLongitude());
		}
	}



	/**
	 * The fields are overwritten on every call, so no value carries over between broadcasts.
	 */
	protected void sendToServer(Context context,  double lat, double lng) {

		// The file name must match the one that stored "userId".
		mPrefs = context.getApplicationContext().getSharedPreferences("Find me", Context.MODE_PRIVATE);

		int userId = Integer.parseInt(mPrefs.getString("userId", ""));
		address = Utils.GetAddress(context, String.valueOf(lat), String.valueOf(lng));

		if (Utils.isConnected(context)) {
			// Sent as 1 when Utils.isConnected returns true, otherwise 0.
			charging_status = 1;
		} else {
			charging_status = 0;
		}

		batery_percentage = Utils.getBatteryPercentage(context);

		// send your location to your server

		FindMeApiAdapter.getApiService().postUpdateLocation( userId, lat, lng, address, batery_percentage, charging_status).enqueue(new Callback<MainResponse>() {
			// The request runs asynchronously. Its outcome is not acted on in either callback.
			@Override
			public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {

			}

			@Override
			public void onFailure(Call<MainResponse> call, Throwable t) {

			}
		});

	}

}
