/*
 * A singleton that wraps the LocationManager of the application context. registerLocationUpdates
 * asks the network provider for updates on the main looper, and each callback stores the fix in
 * lastLocation. getLastPosition prefers that fix, falls back to the provider's last known
 * location, and returns "" when neither exists. GTVApplication.addParams replaces "" with its
 * fixed default.
 */
package com.lorbelix.newdjgtx.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lorbelix.newdjgtx.util.Log;

/**
 * 设备位置：登记定位更新，给出最近一次的 "经度,纬度"。
 */
public class GPSInfoService implements LocationListener {

	private static GPSInfoService mService = null;
	private LocationManager locationManager;
	private Location lastLocation = null;

	private GPSInfoService(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * synchronized, so concurrent first calls create only one instance. The application context
	 * keeps the singleton from holding an Activity.
	 */
	public static synchronized GPSInfoService getInstance(Context context) {
		if (mService == null) {
			mService = new GPSInfoService(context.getApplicationContext());
		}
		return mService;
	}

	public void registerLocationUpdates() {
		try {
			// The minimum interval is 60000 ms and the minimum distance is 100 m. A failure such
			// as a missing location permission is only logged, and no updates arrive.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, this,
					Looper.getMainLooper());
		} catch (Exception e) {
			Log.e("GPSInfoService", e.toString());
		}
	}

	/** "经度,纬度"，还没有定位时返回"" */
	public String getLastPosition() {
		// lastLocation is read once into a local, so a callback arriving between the check and the
		// use cannot change the result.
		Location location = lastLocation;
		if (location == null) {
			try {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				location = null;
			}
		}
		if (location == null) {
			return "";
		}
		// Longitude comes first: longitude 121.5 and latitude 31.2 give "121.5,31.2".
		return location.getLongitude() + "," + location.getLatitude();
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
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
