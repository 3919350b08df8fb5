/*
 * Robolectric tests of the app's first start: the map drawn, the terms declined, a retry after the
 * service comes back, the notice of a newer version, and cached regions and scales outliving a
 * failed refresh. Each test drives the app through AppHost and then reads the shared state on
 * BGMapsApp.sInstance. centreTileDrawn converts the current point to pixels of its grid, then to a
 * tile index, and asks the drawn tile cache whether that tile is present.
 */
package com.mirivo.bgmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Region;
import com.mirivo.bgmaps.K3.K3_Regions;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.develop.K_DecimalDegree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartDrawsTheMap() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		assertTrue(BGMapsApp.sInstance.m_Data.IsInited());
		assertEquals(View.GONE, main.findViewById(R.id.m_no_net).getVisibility());
		assertTrue(centreTileDrawn());
	}

	@Test
	public void decliningTheTermsClosesTheApp() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.launch();
		FirstActivity terms = AppHost.opened(main, FirstActivity.class);
		AppHost.click(terms, R.id.btn_Cancel);
		AppHost.returnTo(main, terms);
		assertTrue(main.isFinishing());
		// Declining the terms finishes the map screen before any map data is initialised.
		assertFalse(BGMapsApp.sInstance.m_Data.IsInited());
	}

	@Test
	public void retryAfterTheServiceIsBackDrawsTheMap() throws Exception {
		AppHost.serviceDown();
		MainScreen main = AppHost.startToMap();
		// With the service down, the start still reaches the map but shows the no-network panel.
		assertEquals(View.VISIBLE, main.findViewById(R.id.m_no_net).getVisibility());
		AppHost.serviceUp();
		AppHost.click(main, R.id.btn_reload);
		// The reload completes in the background, so the test waits for init before settling and
		// checking the tile.
		assertTrue(AppHost.waitFor(() -> BGMapsApp.sInstance.m_Data.IsInited()));
		AppHost.settle();
		assertEquals(View.GONE, main.findViewById(R.id.m_no_net).getVisibility());
		assertTrue(centreTileDrawn());
	}

	@Test
	public void newerVersionInTheInitReplyRaisesTheNotice() throws Exception {
		NotificationManager nm = (NotificationManager) BGMapsApp.sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
		// The version fields live on the shared service object, so finally restores 100 and "5.0"
		// even if the start throws, keeping the other tests from seeing an update.
		try {
			AppHost.serviceUp().appVersionId = 101;
			AppHost.service.appVersion = "5.1";
			AppHost.startToMap();
		} finally {
			AppHost.service.appVersionId = 100;
			AppHost.service.appVersion = "5.0";
		}
		// Exactly one notification is raised, and its text carries the announced version "5.1".
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Има нова версия: 5.1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void cachedRegionsAndScalesOutliveAFailedRefresh() throws Exception {
		AppHost.serviceUp();
		AppHost.startToMap();
		// Regions without a resort still save, so the next start reads them from the cache.
		java.util.ArrayList<String> lines = BGMapsApp.m_android_dataService.GetRegions2();
		// The region lines come from the service's own reply, minus those of type 2.
		lines.removeIf(line -> new K3_Region(line, null).Type == 2);
		assertTrue(new K3_Regions().Set(7, lines));
		// A newer version is announced, but the service does not answer: the cached data stays.
		AppHost.serviceDown();
		K3_Regions regions = new K3_Regions();
		// The regions were saved as version 7 and are loaded here as version 8 with the service
		// down, so a newer announced version still yields the cached copy.
		assertTrue(regions.Load(8));
		assertEquals("sofia", regions.Get(new K3_DPoint(23.3, 42.7)).Alias);
		// Likewise for scales: asking one version past the service's grid version, with no
		// service, still loads the cached set.
		assertTrue(BGMapsApp.sInstance.m_Data.m_Scales.Load(BGMapsApp.sInstance.m_InfoFromService.LastUpdateGrids + 1));
		assertNotNull(BGMapsApp.sInstance.m_Data.m_Scales.get("m5k"));
		// Coordinates at full precision.
		assertEquals(42.69512345, K_DecimalDegree.parse("42.69512345"), 1e-12);
	}

	/** The tile under the map's centre came from the service into the tile cache that is drawn. */
	private static boolean centreTileDrawn() {
		K3_Scale grid = BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid();
		Point pixels = grid.CoordToPixels(BGMapsApp.sInstance.m_currentPoint.getPT());
		// Index is the tile under the centre pixel, the same kind of index that StartApp probes
		// over the whole grid.
		return BGMapsApp.sInstance.m_Cached.IsCached(grid.PixelsToTileAndOffset(pixels).Index);
	}
}
