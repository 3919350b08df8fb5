/*
 * Robolectric tests that drive the map screen through the shared AppHost helpers and then read
 * app-wide state from BGMapsApp.sInstance: GPS tracking, the weather panel, the offline blinker
 * and the Back-to-exit dialog. Each test brings the test service up, directly or through gps,
 * before starting at the map. gps also prepares a shadow LocationManager with GPS hardware and
 * permissions, and clears K_LocationManager's static listener fields. fix builds GPS Location
 * objects stamped with the current wall and elapsed clocks, which the GPS test feeds in with
 * simulateLocation and then settles the looper.
 */
package com.mirivo.bgmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.LocationServices.K_LocationManager;
import com.mirivo.bgmaps.weather.WeatherView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Arrays;

/** GPS, weather, connection state and exit on the map screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapStateTest {

	/**
	 * Tracking registers a GPS request of 5000 ms and 10 m. A fix with 5000 m accuracy is not
	 * taken: the point object stays the same and m_gps_work stays null. A 30 m fix moves the
	 * centre and starts m_gps_work. A later fix stamped 60 s in the past is ignored.
	 */
	@Test
	public void gpsButtonFollowsAcceptedFixes() throws Exception {
		// Provider, hardware and permissions are prepared before the map screen starts, so the
		// screen starts on a device that already has them.
		ShadowLocationManager lm = gps(true);
		MainScreen main = AppHost.startToMap();
		BGMapsApp app = BGMapsApp.sInstance;
		assertEquals(View.VISIBLE, main.findViewById(R.id.m_main_GPS_button).getVisibility());
		AppHost.click(main, R.id.m_main_GPS_button);
		// The first request recorded for the GPS provider is the one the button made; its interval
		// and minimum distance are checked against 5000 ms and 10 m.
		LocationRequest request = lm.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(5000, request.getIntervalMillis());
		assertEquals(10f, request.getMinUpdateDistanceMeters(), 0);

		// The reference is kept so that assertSame proves the point object was not replaced, which
		// is stronger than comparing coordinates.
		K3_DPoint start = app.m_currentPoint.getPT();
		lm.simulateLocation(fix(23.34, 42.70, 5000));
		AppHost.settle();
		assertSame(start, app.m_currentPoint.getPT());
		assertNull(app.m_gps_work);

		// Main-looper time moves 6 s, past the 5000 ms interval of the request, before the next
		// fix is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		lm.simulateLocation(fix(23.33, 42.69, 30));
		AppHost.settle();
		assertEquals(23.33, app.m_currentPoint.getPT().X, 1e-9);
		assertEquals(42.69, app.m_currentPoint.getPT().Y, 1e-9);
		assertNotNull(app.m_gps_work);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Same 30 m accuracy but another position, with its time set 60000 ms back; the centre
		// must stay at 23.33.
		Location older = fix(23.34, 42.70, 30);
		older.setTime(older.getTime() - 60000);
		lm.simulateLocation(older);
		AppHost.settle();
		assertEquals(23.33, app.m_currentPoint.getPT().X, 1e-9);
		// A point 10 px below the screen centre is sampled while tracking, so that turning GPS off
		// can be shown to change the drawing there.
		Point centre = new Point(app.m_ScreenSize.x / 2, app.m_ScreenSize.y / 2 + 10);
		int[] withPosition = MapJobsTest.pixels(centre);
		// While tracking, the window carries FLAG_KEEP_SCREEN_ON.
		assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A second click stops tracking, clears m_gps_work and redraws the map without the
		// position.
		AppHost.click(main, R.id.m_main_GPS_button);
		assertNull(app.m_gps_work);
		assertFalse(Arrays.equals(withPosition, MapJobsTest.pixels(centre)));
		// GPS off: the screen may sleep again.
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * With both providers off, the GPS button opens a dialog whose positive button starts the
	 * system location-source settings screen.
	 */
	@Test
	public void withBothProvidersOffGpsOffersTheLocationSettings() throws Exception {
		gps(false);
		MainScreen main = AppHost.startToMap();
		AppHost.click(main, R.id.m_main_GPS_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}

	/**
	 * The temperature is filled in asynchronously, so waitFor polls for non-empty text. The test
	 * service reports 18 degrees and an image. A click on the text opens the city's page with
	 * ACTION_VIEW.
	 */
	@Test
	public void weatherPanelShowsTheCityWeatherAndOpensItsPage() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		WeatherView panel = main.findViewById(R.id.weather_control);
		TextView temp = panel.findViewById(R.id.txt);
		assertTrue(AppHost.waitFor(() -> temp.getText().length() > 0));
		assertEquals("18" + main.getString(R.string._Celsius_), temp.getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) panel.findViewById(R.id.img)).getDrawable()).getBitmap());
		temp.performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://sinoptik.bg/sofia", page.getDataString());
	}

	/**
	 * Starting at 25.0, 42.5 puts the map at country level, region alias "bg". There the panel's
	 * background alpha goes to 0, its text is empty and its image drawable holds no bitmap.
	 */
	@Test
	public void weatherPanelIsEmptyAtCountryLevel() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMapAt(25.0, 42.5);
		assertEquals("bg", BGMapsApp.sInstance.m_currentPoint.GetRegionAlias());
		WeatherView panel = main.findViewById(R.id.weather_control);
		assertTrue(AppHost.waitFor(() -> panel.getBackground().getAlpha() == 0));
		assertEquals(0, ((TextView) panel.findViewById(R.id.txt)).getText().length());
		assertNull(((BitmapDrawable) ((ImageView) panel.findViewById(R.id.img)).getDrawable()).getBitmap());
	}

	/**
	 * Only the state change is tested. The blinker starts not VISIBLE. Going offline and
	 * broadcasting CONNECTIVITY_ACTION shows it with its animation running. Coming back online
	 * hides it as INVISIBLE.
	 */
	@Test
	public void losingTheConnectionBlinksTheOfflineIndicator() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		ImageView blinker = main.findViewById(R.id.img_blinker);
		assertNotEquals(View.VISIBLE, blinker.getVisibility());
		MapJobsTest.online(false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.settle();
		assertEquals(View.VISIBLE, blinker.getVisibility());
		assertTrue(((AnimationDrawable) blinker.getDrawable()).isRunning());
		MapJobsTest.online(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.settle();
		assertEquals(View.INVISIBLE, blinker.getVisibility());
	}

	/**
	 * The first Back is answered with the negative button and the activity keeps running. The
	 * second Back shows the Exit dialog, and its positive button finishes the screen.
	 */
	@Test
	public void backAsksBeforeClosingTheApp() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		back(main);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle();
		assertFalse(main.isFinishing());
		back(main);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.Exit), shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertTrue(main.isFinishing());
	}

	/**
	 * Sends a whole press, down then up, and settles so that any dialog it opens is already shown
	 * when the caller reads it.
	 */
	private static void back(MainScreen main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.settle();
	}

	/** A device with GPS hardware, its GPS provider on or off, the network provider off, the user's consent given. */
	private static ShadowLocationManager gps(boolean on) throws Exception {
		// The test service comes up first, as in the tests that do not call gps.
		AppHost.serviceUp();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The shadow wraps the app's own LocationManager, so the providers switched here are the
		// ones the app queries.
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// A new process: no listener kept from an earlier run.
		K_LocationManager.m_gpsService = null;
		K_LocationManager.m_networkService = null;
		return lm;
	}

	/**
	 * Takes longitude before latitude, the X/Y order of K3_DPoint that the assertions read. Both
	 * clocks are set to now, so a fix counts as current unless the caller shifts its time, as the
	 * GPS test does with setTime.
	 */
	private static Location fix(double lon, double lat, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}
}
