/*
 * Robolectric tests that drive the settings screen (KPreferences) as a user would, then check both
 * the stored configuration and the running app's state. All but the last test bring the service up
 * and start through to the map with AppHost, then open settings with openSettings. openSettings
 * clicks the map's menu control and expects request code 12 before taking the started activity.
 * Choices go through choose, which calls the entry's change listener and stores a list value only
 * when the listener accepts it; entry clicks go through click. Both helpers end with
 * AppHost.settle before the test reads any state.
 */
package com.mirivo.bgmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.mirivo.bgmaps.Config.Cfg_Orientation;
import com.mirivo.bgmaps.Config.GroupName;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.Config.Location_Options;
import com.mirivo.bgmaps.Config.Map;
import com.mirivo.bgmaps.K3.K3_Scales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Opens the settings from the map's menu button, as the user does. */
	static KPreferences openSettings(MainScreen main) {
		AppHost.click(main, R.id.m_main_fake_menu);
		// The settings screen is started for a result with request code 12, and the menu-key path
		// in the first test checks the same code, so both ways in must use it.
		assertEquals(12, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		return AppHost.opened(main, KPreferences.class);
	}

	/** A click on the entry, as the preference framework delivers it. */
	static void click(android.preference.PreferenceActivity prefs, String key) {
		Preference p = prefs.findPreference(key);
		// The click listener is called directly instead of performing a view click, so an entry
		// with no click listener makes this line throw a NullPointerException.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		AppHost.settle();
	}

	/** A choice in a list or checkbox entry: the change listener, then the stored value if it agrees. */
	static void choose(KPreferences prefs, String key, Object value) {
		Preference p = prefs.findPreference(key);
		// The listener runs before the value changes, as in the framework. The value is written
		// only if the listener returns true and the entry is a ListPreference. A Boolean for a
		// checkbox therefore reaches only the listener, while a Boolean passed for a list entry
		// would fail the String cast.
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value) && p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
		AppHost.settle();
	}

	@Test
	public void menuButtonAndKeyOpenSettingsAndReturnAppliesZoomAndOrientation() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		KPreferences prefs = openSettings(main);
		// Before any change, the zoom list shows the live ZoomPercent as text, so the screen is
		// filled from the app's current config.
		assertEquals(String.valueOf(BGMapsApp.m_MapConfig.ZoomPercent), ((ListPreference) prefs.findPreference("pref_mapzoom")).getValue());
		ImageView scale = main.findViewById(R.id.m_main_scale_control);
		// The width of the scale bar's bitmap measures the map scale before the zoom changes.
		int barBefore = ((BitmapDrawable) scale.getDrawable()).getBitmap().getWidth();
		choose(prefs, "pref_mapzoom", "300");
		prefs.finish();
		// The new zoom is checked only after settings finish and control returns to the map, where
		// the bar is redrawn.
		AppHost.returnTo(main, prefs);
		// Three times the magnification: fewer metres a pixel, so a longer scale bar.
		assertTrue(((BitmapDrawable) scale.getDrawable()).getBitmap().getWidth() > barBefore);

		// The hardware menu key is the second way into settings, and onKeyDown must report it as
		// handled.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(12, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		prefs = AppHost.opened(main, KPreferences.class);
		choose(prefs, "pref_screen_orientation", "0");
		// Choosing an orientation finishes the settings screen by itself, unlike the zoom case,
		// which needed an explicit finish.
		assertTrue(prefs.isFinishing());
		AppHost.returnTo(main, prefs);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		// The choice "0" is stored as 0 and applied on the map as SCREEN_ORIENTATION_LANDSCAPE,
		// whose value is also 0.
		assertEquals(0, Cfg_Orientation.Load(new K_Storage()));
	}

	@Test
	public void eachSettingIsStoredAndTakenUp() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		KPreferences prefs = openSettings(main);
		choose(prefs, "pref_fakescale", "2.0");
		choose(prefs, "pref_mapzoom", "200");
		choose(prefs, "pref_show_poi_icon", false);
		choose(prefs, "pref_gps_interval", "30");
		choose(prefs, "pref_gps_distance", "50");
		// Only the latest toast is read after all five choices, so the restart notice must be the
		// last toast shown.
		assertEquals(main.getString(R.string.NewSettingsWorksAfterRestart), ShadowToast.getTextOfLatestToast());

		// A newly built Map reads the values back from storage, separate from the live
		// BGMapsApp.m_MapConfig, so this checks what was persisted.
		Map stored = new Map(100);
		assertEquals(2.0, stored.FakeScale, 1e-9);
		assertEquals(200, stored.ZoomPercent);
		Location_Options loc = new Location_Options(new K_Storage());
		loc.Load();
		assertEquals(30, loc.Interval);
		assertEquals(50, loc.Distance);
		assertFalse(BGMapsApp.sInstance.m_POI_Manager.m_bDrawPoiIcon);
		// The default passed here is true, so a key that was never written would fail the assert
		// just as a wrong value would.
		assertFalse(new K_Storage().GetBoolean(GroupName.POI_cfg, "POI_UseIcon", true));
		// The interval is also applied to the app-wide location options, not only stored.
		assertEquals(30, BGMapsApp.m_LocationOptions.Interval);
		// A new scale factor: the cached scales are dropped, so the next load builds twice-sized tiles.
		assertFalse(new java.io.File(com.mirivo.bgmaps.sd.K_ExternalStorage.GetScalesFolder(), "scales4.bin").exists());
		BGMapsApp.sInstance.m_Data.m_Scales.Load(BGMapsApp.sInstance.m_InfoFromService.LastUpdateGrids);
		// 512 here and 384 at the factory factor 1.5 in the reset test are both 256 times the
		// factor: 2.0 × 256 = 512 and 1.5 × 256 = 384.
		assertEquals(512, BGMapsApp.sInstance.m_Data.m_Scales.get("m5k_fake").TilesSize.x);
	}

	@Test
	public void resetAsksThenRestoresFactorySettings() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		// Read from the live config before any change, as the value expected after the reset.
		int factoryZoom = BGMapsApp.m_MapConfig.ZoomPercent;
		KPreferences prefs = openSettings(main);
		choose(prefs, "pref_mapzoom", "250");
		choose(prefs, "pref_gps_distance", "100");
		choose(prefs, "pref_fakescale", "1.0");
		K3_Scales scales = BGMapsApp.sInstance.m_Data.m_Scales;
		// Scales are built once at factor 1.0, so the reset has a built set to drop.
		scales.Load(BGMapsApp.sInstance.m_InfoFromService.LastUpdateGrids);
		click(prefs, "pref_reset");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The reset click only asks: until the dialog is confirmed, storage still holds the 250
		// chosen above.
		assertEquals(250, new Map(100).ZoomPercent);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals(factoryZoom, new Map(100).ZoomPercent);
		Location_Options loc = new Location_Options(new K_Storage());
		loc.Load();
		// 10 is the distance the reset restores, replacing the 100 chosen above.
		assertEquals(10, loc.Distance);
		// After a reset the app's current layer has ID -1.
		assertEquals(-1, BGMapsApp.sInstance.m_currentLayer.ID);
		assertEquals(main.getString(R.string.SettingsResetPleaseRestart), ShadowToast.getTextOfLatestToast());
		// The scales built at factor 1.0 are dropped: the next load gives the factory 1.5 (384-px tiles).
		scales.Load(BGMapsApp.sInstance.m_InfoFromService.LastUpdateGrids);
		assertEquals(384, scales.get("m5k_fake").TilesSize.x);
	}

	@Test
	public void aboutExitNewsFaqRateProposalAndGplusOpenTheirTargets() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		KPreferences prefs = openSettings(main);
		click(prefs, "pref_about");
		// The about text must hold both the installed version and, after the server label, the
		// version the service reported.
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(about, about.contains(BGMapsApp.sInstance.m_InfoFromDevice.applicationVersion));
		assertTrue(about, about.contains("(сървър): " + BGMapsApp.sInstance.m_InfoFromService.AppVersion));

		click(prefs, "pref_news");
		// News opens with the installed version as its "Title" extra.
		assertEquals(BGMapsApp.sInstance.m_InfoFromDevice.applicationVersion, AppHost.opened(prefs, NewsActivity.class).getIntent().getStringExtra("Title"));
		click(prefs, "help_help");
		AppHost.opened(prefs, faq.class);
		click(prefs, "pref_rateus");
		// getNextStartedActivity removes each intent as it reads it, so the clicks and the reads
		// must stay in the same order.
		Intent rate = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertTrue(rate.getDataString().contains("id=com.mirivo.bgmaps"));
		click(prefs, "pref_improve");
		// The proposal entry starts an intent that carries the send-mail intent in EXTRA_INTENT,
		// as a chooser does; the mail subject is the Proposal string.
		Intent mail = shadowOf(prefs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(main.getString(R.string.Proposal), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(prefs, "help_gplus");
		assertTrue(shadowOf(prefs).getNextStartedActivity().getDataString().startsWith("https://plus.google.com/"));

		// Exit first finishes settings. The confirmation dialog appears only after control returns
		// to the map, and confirming it finishes the map.
		click(prefs, "pref_exit");
		assertTrue(prefs.isFinishing());
		AppHost.returnTo(main, prefs);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void onlyPortraitOrLandscapeIsStoredOrApplied() {
		K_Storage ks = new K_Storage();
		Cfg_Orientation.Store(ks, 0);
		// 0, landscape, is stored and read back unchanged.
		assertEquals(0, Cfg_Orientation.Load(ks));
		Cfg_Orientation.Store(ks, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// A stored value other than 0 (landscape) or 1 (portrait), here SENSOR with value 4, is
		// read back as 1, portrait.
		assertEquals(1, Cfg_Orientation.Load(ks));
		// -1 is not a valid orientation, so the app falls back to portrait.
		BGMapsApp.sInstance.SetScrOrientation(-1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, BGMapsApp.sInstance.GetScrOrientation());
	}
}
