// Stand-in for MyLocationOverlay of Google's Maps add-on: follows GPS and network fixes through
// LocationManager and runs the first-fix actions.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {
	private final LocationManager mLocationManager;
	private final List<Runnable> mFirstFixActions = new ArrayList<Runnable>();
	private GeoPoint mMyLocation = null;

	private final LocationListener mListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mMyLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1.0E6),
					(int) Math.round(location.getLongitude() * 1.0E6));
			for (Runnable action : mFirstFixActions) {
				action.run();
			}
			mFirstFixActions.clear();
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns nothing, whereas the add-on's enableMyLocation returns whether a provider could be
	 * enabled.
	 */
	public void enableMyLocation() {
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mListener);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mListener);
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(mListener);
	}

	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	/**
	 * Returns nothing, whereas the add-on's version returns a boolean.
	 */
	public void runOnFirstFix(Runnable action) {
		if (mMyLocation != null) {
			action.run();
		} else {
			mFirstFixActions.add(action);
		}
	}
}
