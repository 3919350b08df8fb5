/*
 * Acts as a location listener that forwards each new fix to a handler as a message and reacts to
 * provider changes by asking MainScreen's K_LocationManager to add or drop updates for the static
 * GPS and network listeners. The minTime and minDistance stored at construction are reused for
 * every re-registration. When GPS becomes temporarily unavailable, network updates are requested
 * as a fallback, and when GPS reports available again, network updates are removed.
 */
package com.mirivo.bgmaps.LocationServices;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.mirivo.bgmaps.Definitions.__Const__;
import com.mirivo.bgmaps.MainScreen;
import com.mirivo.bgmaps.develop.K_log;

public class K_LocationService extends Service implements LocationListener {

	private final long m_minTime;
	private final float m_minDistance;
	private final Handler m_locationHandler;

	/**
	 * minTime is in milliseconds, as computed by K_LocationManager.
	 */
	public K_LocationService(final long minTime, final float minDistance, final Handler handler) {
		this.m_minTime = minTime;
		this.m_minDistance = minDistance;
		this.m_locationHandler = handler;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		// The service is being created
		super.onCreate();
		K_log.i("MyLocationService: onCreate()");
		// Without a handler no fix could be delivered, so the service stops itself.
		if (this.m_locationHandler == null) {
			stopService(new Intent(this, K_LocationService.class));
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		// 10000 - message code for a new location
		final Message msg = m_locationHandler.obtainMessage(__Const__.MethodGoToMyLocation, 0, 0, location);
		// The Location is carried as the message object and both int arguments are 0.
		m_locationHandler.sendMessage(msg);
	}

	@Override
	public void onProviderDisabled(final String provider) {
		K_log.i("Location provider " + provider + " is disabled.");
		// Only updates for the disabled provider are removed; its static reference stays set, so
		// onProviderEnabled can register the same listener again.
		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
		{
			MainScreen.m_LocationManager.removeUpdates(K_LocationManager.m_gpsService);
		} else if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
		{
			MainScreen.m_LocationManager.removeUpdates(K_LocationManager.m_networkService);
		}
	}

	@Override
	public void onProviderEnabled(final String provider) {
		K_log.i("Location provider " + provider + " is enabled.");
		// Matching ignores case, and any provider other than GPS falls into the network branch.
		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
		{
			MainScreen.m_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.m_minTime, this.m_minDistance, K_LocationManager.m_gpsService);
		} else {
			MainScreen.m_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.m_minTime, this.m_minDistance, K_LocationManager.m_networkService);
		}
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		// OUT_OF_SERVICE is only logged and changes no registration.
		if (status == LocationProvider.OUT_OF_SERVICE)
		{
			K_log.i("Location provider " + provider + " is OUT OF SERVICE");
		} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
		{
			K_log.i("Location provider " + provider + " is TEMPORARILY UNAVAILABLE");
			// If the network slot is null, the manager's null guard makes this request a no-op.
			if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
			{
				MainScreen.m_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.m_minTime, this.m_minDistance, K_LocationManager.m_networkService);
				K_log.i("Location provider:" + provider + " is TEMPORARILY UNAVAILABLE and I do need Network location");
				K_log.i("Location network requestLocationUpdates() " + this.m_minTime + " " + this.m_minDistance);
			}
		} else
		{
			// Any other status, i.e. available; for GPS the network listener is dropped so updates
			// come only from GPS.
			K_log.i("Location provider:" + provider + " is AVAILABLE");
			if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
			{
				K_log.i("Location provider:" + provider + " is AVAILABLE and I don't need Network location");
				MainScreen.m_LocationManager.removeUpdates(K_LocationManager.m_networkService);
			}
		}
	}
}
