/*
 * Robolectric tests of MainScreen's map view with native graphics, so bitmaps hold real pixels.
 * They cover dragging, pinching, the zoom buttons, full screen and toolbar collapse, the tap menu
 * for route ends and information, the balloon and its full-screen view, and offline behaviour.
 * Gestures are built as MotionEvents and dispatched to the map ImageView. The tap menu is the
 * app's latest PopupWindow, read and clicked through menu, menuTitles and pick. onScreen turns a
 * geographic point into view pixels from the current grid, centre and zoom percent, so taps and
 * pixel checks land on known places. online fakes connectivity apart from AppHost's service
 * switch.
 */
package com.mirivo.bgmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.K3_Scale;
import com.mirivo.bgmaps.K3.SelectedLayer;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.sd.K_ExternalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

/** The map screen's own jobs, driven through the map view's touch events and the buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

	@Test
	public void dragPinchAndZoomButtonsMoveAndScaleTheMap() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		BGMapsApp app = BGMapsApp.sInstance;
		ImageView img = main.findViewById(R.id.imageView_map);
		View in = main.findViewById(R.id.m_main_zoomin_button), out = main.findViewById(R.id.m_main_zoomout_button);
		// The map starts at the most detailed scale, so zoom-in is disabled.
		assertFalse(in.isEnabled());
		assertTrue(out.isEnabled());

		K3_DPoint before = app.m_currentPoint.getPT();
		// Dragging right and down by 100, 50 moves the centre west (smaller X) and north (larger
		// Y).
		touch(img, MotionEvent.ACTION_DOWN, 100, 100);
		touch(img, MotionEvent.ACTION_MOVE, 150, 130);
		touch(img, MotionEvent.ACTION_UP, 200, 150);
		AppHost.settle();
		K3_DPoint after = app.m_currentPoint.getPT();
		assertTrue(after.X < before.X && after.Y > before.Y);
		K3_Scale grid = app.m_currentPoint.GetCurrentGrid();
		// Recomputes the tiles covering the screen at the new centre; each one inside the grid
		// must already be in the memory cache.
		ScreenTransformations view = new ScreenTransformations(grid, app.m_ScreenSize, after);
		view.SetCurrentPoint(after);
		for (Point t : view.GetTilesList())
			if (grid.ContainsTile(t.x, t.y)) assertTrue("tile " + t, app.m_Cached.IsCached(t));

		// The scale bar is kept before the zoom-out to show that it gets redrawn.
		Bitmap bar = scaleBar(main);
		double mpp = grid.MPP_Innacurate;
		AppHost.click(main, R.id.m_main_zoomout_button);
		assertTrue(app.m_currentPoint.GetCurrentGrid().MPP_Innacurate > mpp);
		assertTrue(in.isEnabled());
		assertFalse(bar.sameAs(scaleBar(main)));
		mpp = app.m_currentPoint.GetCurrentGrid().MPP_Innacurate;

		// Fingers spreading from 40 to 200 apart zoom back in to the first grid (metres per pixel
		// within 1%) and disable zoom-in. A second pinch at that scale leaves the value unchanged.
		pinch(img, 40, 200);
		mpp = app.m_currentPoint.GetCurrentGrid().MPP_Innacurate;
		assertTrue(mpp < grid.MPP_Innacurate * 1.01);
		assertFalse(in.isEnabled());
		pinch(img, 40, 200);
		assertEquals(mpp, app.m_currentPoint.GetCurrentGrid().MPP_Innacurate, 0);
		// Pinches that end too close or where they began zoom nowhere: the preview gives way to the map.
		Bitmap drawn = shown(img).copy(Bitmap.Config.RGB_565, false);
		// The first pinch ends with the fingers 6 apart; the second goes from 100 to 60 and back
		// to 100, ending where it began.
		pinch(img, 150, 6);
		assertTrue(drawn.sameAs(shown(img)));
		pinch(img, 100, 60, 100);
		assertTrue(drawn.sameAs(shown(img)));
	}

	@Test
	public void staleTilesShownOfflineRaiseTheOldMapNotice() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		AppHost.click(main, R.id.m_main_zoomout_button);
		TextView notice = main.findViewById(R.id.tv_old_map_tiles);
		assertNotEquals(View.VISIBLE, notice.getVisibility());
		online(false);
		// 40L keeps the arithmetic in long: 40 days is 3,456,000,000 ms, more than an int holds.
		long old = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
		try (Stream<Path> tiles = Files.walk(new File(K_ExternalStorage.GetTilesFolder()).toPath())) {
			tiles.forEach(f -> f.toFile().setLastModified(old));
		}
		// Zooming in offline redraws from the back-dated tiles, which raises the old-map notice.
		AppHost.click(main, R.id.m_main_zoomin_button);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertTrue(notice.getText().toString().contains("стари"));
	}

	@Test
	public void fullScreenAndCollapseToggleTheWindowAndTheToolbar() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		AppHost.click(main, R.id.m_main_fullscreen);
		// Full screen is seen in the window's FLAG_FULLSCREEN bit, which each click toggles.
		assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AppHost.click(main, R.id.m_main_fullscreen);
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int[] bar = {R.id.m_main_search_button, R.id.m_main_zoomin_button, R.id.m_main_poi, R.id.m_main_my_places, R.id.weather_control};
		// Collapse hides these five toolbar views and a second click shows them again.
		AppHost.click(main, R.id.m_main_colapse_menu);
		for (int id : bar) assertEquals(View.GONE, main.findViewById(id).getVisibility());
		AppHost.click(main, R.id.m_main_colapse_menu);
		for (int id : bar) assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		// The host has no GPS hardware: the GPS button stays hidden as the start left it.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.m_main_GPS_button).getVisibility());
	}

	@Test
	public void tapMenuSetsRouteEndsAtTheTappedPoints() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		BGMapsApp app = BGMapsApp.sInstance;
		ImageView img = main.findViewById(R.id.imageView_map);
		// With the view centre at 160, 200, this tap is right of and below the centre, so the
		// route end lies east (larger X) and south (smaller Y).
		tap(img, new Point(260, 400));
		assertEquals("Информация|Маршрут оттук|Маршрут дотук|", menuTitles());
		pick("Маршрут дотук");
		K3_DPoint end = app.m_CurrentRoute.m_Params.End.Point;
		assertTrue(end.X > app.m_currentPoint.getPT().X && end.Y < app.m_currentPoint.getPT().Y);
		// Setting only the end starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		tap(img, new Point(60, 100));
		pick("Маршрут оттук");
		K3_DPoint begin = app.m_CurrentRoute.m_Params.Begin.Point;
		assertTrue(begin.X < app.m_currentPoint.getPT().X && begin.Y > app.m_currentPoint.getPT().Y);
		// After the begin is set as well, FindRoute is started.
		assertEquals(FindRoute.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void informationForAPointShowsTheNearestAddressInTheBalloon() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		ImageView img = main.findViewById(R.id.imageView_map);
		// The tap lands 50 px right of and above a known address point; the balloon must name the
		// nearest address.
		Point tapped = onScreen(new K3_DPoint(23.321, 42.6953));
		tap(img, new Point(tapped.x + 50, tapped.y - 50));
		pick("Информация");
		View balloon = main.findViewById(R.id.testControlK);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertTrue(((TextView) balloon.findViewById(R.id.tv_header)).getText().toString().endsWith("от бул. Витоша 1"));
		Point marker = onScreen(new K3_DPoint(23.321, 42.6953));
		// The marker stands just above the point; tapping elsewhere must change those pixels, so
		// the marker is removed.
		int[] withMarker = pixels(marker);
		tap(img, new Point(300, 30));
		assertFalse(Arrays.equals(withMarker, pixels(marker)));
	}

	@Test
	public void balloonOfAPickedObjectOpensItsLinkAndTheFullScreenView() throws Exception {
		AppHost.serviceUp();
		// Saving a POI layer selection before the start gives the tapped point objects to pick.
		new SelectedLayer(SelectedLayer.Type_POI, 2).Save();
		MainScreen main = AppHost.startToMap();
		tap(main.findViewById(R.id.imageView_map), onScreen(new K3_DPoint(23.3225, 42.6965)));
		pick("Информация");
		// Several objects at the point raise a list dialog, and the hotel's row is found by its
		// text.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = list.getListView().getAdapter();
		int hotel = -1;
		for (int i = 0; i < items.getCount(); i++)
			if (((TextView) items.getView(i, null, list.getListView()).findViewById(R.id.text1)).getText().toString().equals("Хотел Централ")) hotel = i;
		assertTrue(items.getCount() > 2);
		shadowOf(list).clickOnItem(hotel);
		AppHost.settle();

		View balloon = main.findViewById(R.id.testControlK);
		assertEquals("Хотел Централ", ((TextView) balloon.findViewById(R.id.tv_header)).getText().toString());
		balloon.findViewById(R.id.tv_external_site).performClick();
		assertEquals("http://www.hotel-central.example", shadowOf(main).getNextStartedActivity().getDataString());

		balloon.findViewById(R.id.btn_more).performClick();
		BalloonFullscreen full = AppHost.opened(main, BalloonFullscreen.class);
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) full.findViewById(R.id.img_map)).getDrawable()).getBitmap();
		assertNotNull(thumbnail);
		// The full-screen view shows the very thumbnail bitmap the app data holds, not a copy.
		assertSame(BGMapsApp.sInstance.m_Data.m_ThumbnailForBalloonFullscreen, thumbnail);
		AppHost.click(full, R.id.tv_external_site);
		Intent web = shadowOf(full).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.hotel-central.example", web.getDataString());

		balloon.findViewById(R.id.btn_close).performClick();
		assertEquals(View.INVISIBLE, balloon.getVisibility());
	}

	@Test
	public void offlineTapActionsShowMissingInternet() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		online(false);
		tap(main.findViewById(R.id.imageView_map), new Point(100, 100));
		pick("Информация");
		// Offline, Information only shows the MissingInternet toast and leaves the balloon hidden.
		assertEquals(main.getString(R.string.MissingInternet), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.testControlK).getVisibility());
	}

	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets the shadowed active network to Wi-Fi, connected or disconnected; this changes what
		// the app sees of the network, not AppHost's service.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static Bitmap shown(ImageView img) {
		return ((BitmapDrawable) img.getDrawable()).getBitmap();
	}

	private static Bitmap scaleBar(MainScreen main) {
		return shown(main.findViewById(R.id.m_main_scale_control));
	}

	/** Where a point lies on the map view now. */
	private static Point onScreen(K3_DPoint geo) {
		BGMapsApp app = BGMapsApp.sInstance;
		K3_Scale grid = app.m_currentPoint.GetCurrentGrid();
		// Grid pixels are taken relative to the current centre and scaled by ZoomPercent. y is
		// subtracted because grid y grows northwards while screen y grows downwards. At zoom 100,
		// a point 30 grid pixels east and 10 north of the centre lands at width/2 + 30, height/2 -
		// 10.
		Point a = grid.CoordToPixels(geo), c = grid.CoordToPixels(app.m_currentPoint.getPT());
		int zoom = BGMapsApp.m_MapConfig.ZoomPercent;
		return new Point(app.m_ScreenSize.x / 2 + (a.x - c.x) * zoom / 100, app.m_ScreenSize.y / 2 - (a.y - c.y) * zoom / 100);
	}

	/** The map image just above a point, where a marker stands. */
	static int[] pixels(Point p) {
		int[] px = new int[21 * 21];
		// A 21 by 21 block centred horizontally on p, from 20 rows above p down to p's row; the
		// point must be far enough inside the bitmap for the block to fit.
		BGMapsApp.sInstance.m_Data.m_ForScreenBMP.getPixels(px, 0, 21, p.x - 10, p.y - 20, 21, 21);
		return px;
	}

	private static void touch(View v, int action, int x, int y) {
		// Uses the current uptime as both down time and event time.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void tap(View v, Point p) {
		touch(v, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(v, MotionEvent.ACTION_UP, p.x, p.y);
		AppHost.settle();
	}

	/** Two fingers on a horizontal line through the view's centre, d[0] apart, then moved to each next distance. */
	private static void pinch(View v, int... d) {
		int last = d[d.length - 1];
		// One finger goes down at the left position, then pointer index 1 joins at the right. The
		// moves follow, then the second pointer lifts, and finally the first finger lifts at the
		// last distance.
		touch(v, MotionEvent.ACTION_DOWN, 160 - d[0] / 2, 200);
		v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), d[0]));
		for (int i = 1; i < d.length; i++) v.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, d[i]));
		v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), last));
		touch(v, MotionEvent.ACTION_UP, 160 - last / 2, 200);
		AppHost.settle();
	}

	private static MotionEvent two(int action, int d) {
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			pp[i].id = i;
			// The fingers sit at 160 minus and plus d/2 on y 200; for d 40 that is 140 and 180.
			pc[i].x = 160 + (i == 0 ? -d : d) / 2f;
			pc[i].y = 200;
		}
		long t = SystemClock.uptimeMillis();
		// Builds an event with two pointers, no meta or button state and precision 1 on both axes.
		return MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static ViewGroup menu() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The latest popup must be showing, so the menu read belongs to the last tap.
		assertTrue(w.isShowing());
		return w.getContentView().findViewById(R.id.tracks);
	}

	private static String menuTitles() {
		StringBuilder s = new StringBuilder();
		ViewGroup items = menu();
		// Each title is followed by '|', so three items give "a|b|c|".
		for (int i = 0; i < items.getChildCount(); i++)
			s.append(((TextView) items.getChildAt(i).findViewById(R.id.tv_title)).getText()).append('|');
		return s.toString();
	}

	private static void pick(String title) {
		ViewGroup items = menu();
		// Clicks every item whose title matches; if none matches, nothing is clicked and only the
		// settle runs.
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().equals(title))
				items.getChildAt(i).performClick();
		AppHost.settle();
	}
}
