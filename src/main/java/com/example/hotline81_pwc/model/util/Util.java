package com.example.hotline81_pwc.model.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class Util {
	/**
	 * True while a location provider is on; set by getGPS.
	 */
	public static boolean getGPSService = false;
	private static Util instance;
	private LocationManager lm;

	private Util(Context context) {
		lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static Util getInstance(Context context) {
		if (instance == null)
			instance = new Util(context);
		return instance;
	}

	/**
	 * {lat, lon} of the last known location, or an empty array when there is none.
	 */
	public double[] getGPS() {
		getGPSService = false;
		Location best = null;
		try {
			for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (lm.isProviderEnabled(p)) {
					getGPSService = true;
					Location l = lm.getLastKnownLocation(p);
					if (l != null && (best == null || l.getTime() > best.getTime()))
						best = l;
				}
			}
		} catch (Exception e) {
			// no provider or no location permission
		}
		return best == null ? new double[0] : new double[] { best.getLatitude(), best.getLongitude() };
	}
}
