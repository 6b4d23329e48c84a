/*
 * Registers itself for every GPS fix when created and unregisters when destroyed; it offers no
 * binding, so it lives from a start to a stop. Each fix updates the start time, running maximum
 * and distance kept in its fields, then one broadcast carries every reading, so receivers never
 * query it. The totals start over only with a new instance.
 */
package com.telbetix.box.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Takes fixes from the GPS provider while it runs and broadcasts RefreshData after each one with
 * the speed (m/s), the maximum speed (m/s), the altitude (m), the distance since the service
 * started (km) and the average speed over it (km/h and mi/h).
 */
public class LocationService extends Service implements LocationListener {

	private LocationManager locManager;
	private Location lastLocation;
	private long firstTime;
	private float maxSpeed = 0;
	private double distanceKm = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and distance ask for every fix the provider produces; with no looper
		// given, the listener runs on the thread of onCreate, the main thread.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The first fix only sets the start time; distance needs a pair of fixes, so it counts
		// from the second.
		if (lastLocation == null) {
			firstTime = location.getTime();
		} else {
			// distanceTo gives metres: 1105.74 m adds 1.10574 km.
			distanceKm += lastLocation.distanceTo(location) / 1000.0;
		}
		lastLocation = location;
		maxSpeed = Math.max(maxSpeed, location.getSpeed());
		// Milliseconds since the first fix, in hours: 36000 ms gives 0.01 h, so 1.10574 km
		// averages 110.57 km/h.
		double hours = (location.getTime() - firstTime) / 3600000.0;
		// While no time has passed, as on the first fix, the average is 0 instead of a division by
		// zero.
		float avgKm = hours > 0 ? (float) (distanceKm / hours) : 0;

		Intent refresh = new Intent("RefreshData");
		refresh.putExtra("SPEED", location.getSpeed());
		refresh.putExtra("MAXSPEED", maxSpeed);
		refresh.putExtra("ALTITUDE", location.getAltitude());
		refresh.putExtra("DISTANCE_KM", distanceKm);
		refresh.putExtra("AVERAGE_KM", avgKm);
		// 0.62 mi per km: 110.574 km/h gives 68.56 mi/h.
		refresh.putExtra("AVERAGE_MPH", (float) (avgKm * 0.62));
		sendBroadcast(refresh);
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

	@Override
	public void onDestroy() {
		// Without this the location manager keeps calling a destroyed service.
		locManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
