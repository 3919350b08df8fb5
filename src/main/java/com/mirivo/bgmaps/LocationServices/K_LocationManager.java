/*
 * Registers system location listeners for the GPS and network providers, each a K_LocationService
 * that forwards fixes to the handler given at construction. The two listener references are
 * static, so K_LocationService's provider callbacks reach them through this class to add or drop
 * updates. StartLocationListener creates and registers a listener only for a provider that is
 * enabled and whose slot is still empty, so repeated starts do not register twice. GPSOn reports
 * whether the last start left at least one listener, and StopLocationListener clears it.
 */
package com.mirivo.bgmaps.LocationServices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.develop.K_log;

public class K_LocationManager {

	/**
	 * Turn On/Off to track system state
	 */
	public static final boolean m_isGPSTracking = false;

	/**
	 * Shared with K_LocationService, which re-requests or removes updates for these listeners as
	 * providers change state; null means no listener exists for that provider.
	 */
	public static K_LocationService m_gpsService = null;
	public static K_LocationService m_networkService = null;
	private final Handler m_handler;

	/**
	 * Initialized when the object is built, so BGMapsApp.sInstance must already be set before a
	 * K_LocationManager is created.
	 */
	private final LocationManager m_Internal = (LocationManager) BGMapsApp.sInstance.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	private boolean m_GPSOn = false;

	public K_LocationManager(final Handler handler) {
		this.m_handler = handler;
	}

	/**
	 * True if the device declares any one of the three location features; it says nothing about
	 * whether a provider is currently enabled.
	 */
	public boolean GPSHardwareExist() {
		final PackageManager packageManager = BGMapsApp.sInstance.getApplicationContext().getPackageManager();
	    return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
	           || packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
	           || packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
	}

	/**
	 * GPS is no paused
	 *
	 * @return
	 */
	public boolean GPSOn() {
		return (this.m_GPSOn);
	}

	/**
	 * Any exception from the query is logged and counted as disabled, so StartLocationListener
	 * just skips that provider.
	 */
	private boolean GPS_Enabled() {
		try {
			return m_Internal.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (final Exception e) {
			K_log.e(e.toString());
			return false;
		}
	}

	private boolean Network_Enabled() {
		try {
			return m_Internal.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (final Exception e) {
			K_log.e(e.toString());
			return false;
		}
	}

	/**
	 * Starts the listener
	 *
	 * @return - returns false if error happened
	 */
	public boolean StartLocationListener() {

		// Reset first so the early return below reports off.
		m_GPSOn = false;

		// With both providers disabled nothing is registered and false is returned.
		if ((!GPS_Enabled()) && (!Network_Enabled())) {

			return m_GPSOn;
		}

		// A listener kept from an earlier start is left as it is and not registered again.
		if (m_gpsService == null) {

			if (GPS_Enabled()) {

				//an instance of locltionService
				m_gpsService = new K_LocationService(BGMapsApp.m_LocationOptions.Interval * 1000, BGMapsApp.m_LocationOptions.Distance, this.m_handler);

				// Interval is multiplied by 1000 to give milliseconds, so an Interval of 5 asks
				// for fixes at most every 5000 ms; Distance is passed through unchanged as the
				// minimum distance.
				m_Internal.requestLocationUpdates(LocationManager.GPS_PROVIDER, BGMapsApp.m_LocationOptions.Interval * 1000, BGMapsApp.m_LocationOptions.Distance, m_gpsService);
				K_log.i("Provider: " + LocationManager.GPS_PROVIDER + " registered for LocationUpdates() " + BGMapsApp.m_LocationOptions.Interval * 1000 + " " + BGMapsApp.m_LocationOptions.Distance);

			}
		}
		if (m_networkService == null) {

			if (Network_Enabled()) {

				//an instance of locltionService
				m_networkService = new K_LocationService(BGMapsApp.m_LocationOptions.Interval * 1000, BGMapsApp.m_LocationOptions.Distance, this.m_handler);

				m_Internal.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, BGMapsApp.m_LocationOptions.Interval * 1000, BGMapsApp.m_LocationOptions.Distance, m_networkService);
				K_log.i("Provider: " + LocationManager.NETWORK_PROVIDER + " registered for LocationUpdates() " + BGMapsApp.m_LocationOptions.Interval * 1000 + " " + BGMapsApp.m_LocationOptions.Distance);

			}
		}
		// True if either slot holds a listener after this call, including one kept from a previous
		// start.
		m_GPSOn = (m_gpsService != null || m_networkService != null);

		return (m_GPSOn);
	}

	/**
	 * Stops the listener
	 */
	public void StopLocationListener() {
		// Removal runs on its own thread, on the listeners taken here. The references are cleared
		// at once, so a StartLocationListener right after this creates and registers new listeners.
		final K_LocationService networkService = m_networkService, gpsService = m_gpsService;
		m_networkService = null;
		m_gpsService = null;
		m_GPSOn = false;
		new Thread("finishGPS") {
			@Override
			public void run() {
				if (m_Internal != null) {
					if (networkService != null)
						m_Internal.removeUpdates(networkService);
					if (gpsService != null)
						m_Internal.removeUpdates(gpsService);
				}
			}
		}.start();
	}

	/**
	 * A null listener, such as a slot already cleared by StopLocationListener, is logged and not
	 * passed to the system.
	 */
	public void requestLocationUpdates(final String provider, final long minTime, final float minDistance, final K_LocationService _locationListener) {
		if (_locationListener == null) {
			K_log.i("requestLocationUpdates from provider:" + provider + " provided NULL _locationListener");
			return;
		}
		m_Internal.requestLocationUpdates(provider, minTime, minDistance, _locationListener);
	}

	/**
	 * Same null guard as for requests, so provider callbacks arriving after a stop do nothing.
	 */
	public void removeUpdates(final K_LocationService _locationListener) {
		if (_locationListener == null) {
			K_log.i("removeUpdates provided NULL _locationListener");
			return;
		}
		m_Internal.removeUpdates(_locationListener);
	}
}
