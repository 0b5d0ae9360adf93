package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * One location request for MMBridge. provider "geo" means GPS. The first fix (or a provider that
 * is off) is handed to the bridge; without a context or permission nothing is reported.
 */
final class LocationTracker implements LocationListener {
	final MMBridge bridge;
	final Context context;
	String provider;
	boolean hasFix;
	double latitude;
	double longitude;
	private LocationManager manager;

	LocationTracker(MMBridge bridge, Context context, String provider) {
		this.bridge = bridge;
		this.context = context;
		this.provider = provider;
	}

	void start() {
		if (context == null) {
			return;
		}
		try {
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			manager.requestLocationUpdates("geo".equals(provider) ? LocationManager.GPS_PROVIDER : provider, 0, 0, this,
					Looper.getMainLooper());
		} catch (RuntimeException e) {
			manager = null;
		}
	}

	void stop() {
		if (manager != null) {
			manager.removeUpdates(this);
			manager = null;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		hasFix = true;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		bridge.onLocationUpdate(this);
	}

	@Override
	public void onProviderDisabled(String name) {
		hasFix = false;
		bridge.onLocationUpdate(this);
	}

	@Override
	public void onProviderEnabled(String name) {
	}

	@Override
	public void onStatusChanged(String name, int status, Bundle extras) {
	}
}
