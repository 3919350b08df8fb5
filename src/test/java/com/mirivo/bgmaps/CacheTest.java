/*
 * Robolectric tests of the offline-map screen reached from settings: saving the current city's
 * tiles, clearing the city or all tiles, turning tile storage off, and choosing where tiles are
 * stored. Each test starts the app over Sunny Beach, opens settings and then CacheActivity, and
 * drives its buttons through confirm, which clicks a button and then the dialog it raises,
 * draining the main looper after each step. Saves and clears keep running after the click, so
 * tests poll with await until a progress bar is gone. Only then do they read the status text or
 * count .ogi files with savedTiles. AppHost switches the service up or down so that tile fetches
 * succeed or fail.
 */
package com.mirivo.bgmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirivo.bgmaps.Config.GroupName;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.K_String;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Offline maps, on the replacement's smallest place (Sunny Beach) so that a whole save stays short. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Status text of the current-city row once the whole city is saved; an empty status means the
	 * city is not saved.
	 */
	private static final String CACHED = "Картата вече е запазена на устройството Ви!";

	/** Starts the app where the user last left the map: in Sunny Beach. */
	private static MainScreen startInSunnyBeach() throws Exception {
		// The service must be up before the start so the map can fetch its tiles; the map opens at
		// longitude 27.71, latitude 42.6875.
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMapAt(27.71, 42.6875);
		// Every test here relies on this region: if the start point fell in another region, the
		// city save would cover that region instead.
		assertEquals("sunny_beach", BGMapsApp.sInstance.m_currentPoint.GetRegionAlias());
		return main;
	}

	/**
	 * Expects prefs to be the open settings screen; clicking the current-city entry must start
	 * CacheActivity, which is returned.
	 */
	private static CacheActivity openCache(KPreferences prefs) {
		SettingsTest.click(prefs, "pref_cache_current_city");
		return AppHost.opened(prefs, CacheActivity.class);
	}

	/** Presses a button (0: none, the dialog is up) and the positive (or only) button of the dialog it asks with. */
	private static void confirm(CacheActivity cache, int button) {
		if (button != 0) cache.findViewById(button).performClick();
		// Idling lets the click's dialog be built and shown before it is fetched as the latest
		// one.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		(d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE ? d.getButton(AlertDialog.BUTTON_POSITIVE) : d.getButton(AlertDialog.BUTTON_NEUTRAL)).performClick();
		// Idling again runs the work the dialog's button posts, so a save or clear has started
		// before the caller checks its state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a long task (up to 5 minutes on a busy machine). */
	private static void await(BooleanSupplier cond) {
		// Calls AppHost.waitFor up to ten times, stopping as soon as cond holds, so the whole wait
		// is ten of its waits. The final assert turns a timeout into a failure, and settle then
		// runs whatever the finished task posted.
		for (int i = 0; i < 10 && !cond.getAsBoolean(); i++) AppHost.waitFor(cond);
		assertTrue(cond.getAsBoolean());
		AppHost.settle();
	}

	/**
	 * Counts .ogi files one level down, in the per-scale-alias subfolders of the tiles folder, the
	 * same layout the save test checks as folder/alias/x.y.ogi; files lying directly in the tiles
	 * folder are not counted.
	 */
	private static int savedTiles() {
		int n = 0;
		for (File dir : new File(K_ExternalStorage.GetTilesFolder()).listFiles())
			if (dir.isDirectory()) for (String f : dir.list()) if (f.endsWith(".ogi")) n++;
		return n;
	}

	/**
	 * The city row's status text: empty before a save, CACHED after a complete one.
	 */
	private static String state(CacheActivity cache) {
		return ((TextView) cache.findViewById(R.id.tv_current_city_state)).getText().toString();
	}

	/**
	 * Native graphics mode gives the screen bitmap real pixels, which the colour check at the end
	 * of this test needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savesTheCityMapWhichThenDrawsWithoutTheService() throws Exception {
		MainScreen main = startInSunnyBeach();
		KPreferences prefs = SettingsTest.openSettings(main);
		CacheActivity cache = openCache(prefs);
		// Builds the app's own CityCache for the current region and scales, so the test knows the
		// tile count and per-scale tile bounds the save must cover.
		CityCache city = new CityCache(BGMapsApp.sInstance.m_currentPoint.GetRegion(), BGMapsApp.sInstance.m_Data.m_Scales);
		assertEquals("", state(cache));
		confirm(cache, R.id.btn_cache_city);
		View bar = cache.findViewById(R.id.progressbar2);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar has one step per tile, so its maximum must equal the city's image count.
		assertEquals(city.ImagesCount, ((android.widget.ProgressBar) bar).getMax());
		// Back is refused while the save runs: the activity stays open and a toast asks the user
		// to wait.
		cache.onBackPressed();
		assertFalse(cache.isFinishing());
		assertEquals("Моля, изчакайте края на операцията!", ShadowToast.getTextOfLatestToast());
		await(() -> bar.getVisibility() == View.GONE);
		assertEquals(CACHED, state(cache));
		int tiles = 0;
		// Each scale alias maps to a rect in tile numbers. Tiles are numbered from 1 and the rect
		// is clipped to the scale's TilesCount, with y running from rc.bottom up to rc.top. For
		// example, left 0 and right 5 with TilesCount.x 4 checks x from 1 to 4. The increment of
		// tiles counts every file checked.
		for (String alias : city.m_rcBounds.keySet()) {
			Rect rc = city.m_rcBounds.get(alias);
			K3_Scale scale = BGMapsApp.sInstance.m_Data.m_Scales.get(alias);
			for (int x = Math.max(1, rc.left); x <= Math.min(rc.right, scale.TilesCount.x); x++)
				for (int y = Math.max(1, rc.bottom); y <= Math.min(rc.top, scale.TilesCount.y); y++, tiles++)
					assertTrue(alias + " " + x + "." + y, new File(K_ExternalStorage.GetTilesFolder() + "/" + alias, x + "." + y + ".ogi").exists());
		}
		// More than 100 checked files means a save that wrote only a handful of tiles cannot pass.
		assertTrue(tiles > 100);
		// With the save finished, back now closes the activity.
		cache.onBackPressed();
		assertTrue(cache.isFinishing());

		// No service: a scale not shown before still draws, from the saved city.
		AppHost.serviceDown();
		// Two zoom-outs reach the m10k_fake scale, which had not been drawn before; with the
		// service down its tiles can only come from the saved city.
		AppHost.click(main, R.id.m_main_zoomout_button);
		AppHost.click(main, R.id.m_main_zoomout_button);
		Bitmap screen = BGMapsApp.sInstance.m_Data.m_ForScreenBMP;
		assertEquals("m10k_fake", BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid().Alias);
		// A tile that is neither in memory nor saved is left white.
		assertNotEquals(Color.WHITE, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
	}

	/**
	 * With the service down every tile fetch fails, and the city must then stay unmarked as saved.
	 */
	@Test
	public void aSaveWhoseTilesFailLeavesTheCityNotSaved() throws Exception {
		MainScreen main = startInSunnyBeach();
		CacheActivity cache = openCache(SettingsTest.openSettings(main));
		AppHost.serviceDown();
		confirm(cache, R.id.btn_cache_city);
		await(() -> cache.findViewById(R.id.progressbar2).getVisibility() == View.GONE);
		assertEquals("", state(cache));
	}

	@Test
	public void deletesTheCityThenAllMaps() throws Exception {
		MainScreen main = startInSunnyBeach();
		KPreferences prefs = SettingsTest.openSettings(main);
		CacheActivity cache = openCache(prefs);
		// Tiles written while the start drew the map give the clear something to remove.
		assertTrue(savedTiles() > 0);
		confirm(cache, R.id.btn_clear_city);
		await(() -> cache.findViewById(R.id.progressbar2).getVisibility() == View.GONE);
		assertEquals(0, savedTiles());
		// After the city is cleared, saving it is offered again.
		assertTrue(cache.findViewById(R.id.btn_cache_city).isEnabled());

		// Zooming out draws and stores another scale's tiles, so clear-all has files to remove;
		// its progress shows in progressbar, not progressbar2.
		AppHost.click(main, R.id.m_main_zoomout_button);
		assertTrue(savedTiles() > 0);
		confirm(cache, R.id.btn_clear_all);
		await(() -> cache.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		assertEquals(0, savedTiles());
	}

	@Test
	public void dontCacheClearsAndStopsStoringTiles() throws Exception {
		MainScreen main = startInSunnyBeach();
		CacheActivity cache = openCache(SettingsTest.openSettings(main));
		assertTrue(savedTiles() > 0);
		((android.widget.CheckBox) cache.findViewById(R.id.checkBoxNoChache)).setChecked(true);
		// Ticking the box raises the dialog by itself, so confirm gets 0 and only presses the
		// dialog's button.
		confirm(cache, 0);
		await(() -> cache.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		assertEquals(0, savedTiles());
		// With caching off, the city save button is disabled and DONTCACHE is stored as true in
		// the Map group.
		assertFalse(cache.findViewById(R.id.btn_cache_city).isEnabled());
		assertTrue(new K_Storage().GetBoolean(GroupName.Map, "DONTCACHE", false));
		cache.finish();
		// Two zoom-outs draw scales not seen before, and still no tile file appears.
		AppHost.click(main, R.id.m_main_zoomout_button);
		AppHost.click(main, R.id.m_main_zoomout_button);
		assertEquals(0, savedTiles());
	}

	@Test
	public void storageChoiceShowsFreeSpaceAndIsStored() throws Exception {
		MainScreen main = startInSunnyBeach();
		CacheActivity cache = openCache(SettingsTest.openSettings(main));
		// radioButton1 is the internal-memory choice and radioButton2 the SD-card choice.
		RadioButton internal = cache.findViewById(R.id.radioButton1), sd = cache.findViewById(R.id.radioButton2);
		assertEquals("Internal memory: " + K_String.FormatFileSize(K_ExternalStorage.GetInternalFreeSpace()) + " free space", internal.getText().toString());
		assertEquals("SD card: " + K_String.FormatFileSize(K_ExternalStorage.GetSDCardFreeSpace()) + " free space", sd.getText().toString());
		// The SD card is the selected choice at start.
		assertTrue(sd.isChecked());
		int tiles = savedTiles();
		assertTrue(tiles > 0);
		internal.performClick();
		AppHost.settle();
		// The default passed is true, so the assert only passes when SDCARDCACHE was actually
		// stored as false.
		assertFalse(new K_Storage().GetBoolean(GroupName.Map, "SDCARDCACHE", true));
		assertFalse(K_ExternalStorage.IsSDCardSelected());
		// Without a card both choices are the one folder, so nothing saved is lost.
		assertEquals(tiles, savedTiles());
	}
}
