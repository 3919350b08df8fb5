/*
 * Robolectric tests for search with suggestions, route ends set from the map, car and
 * public-transport routes and the route-details list. Helpers open FindActivity from the map or
 * create FindRoute directly, fill in their fields and press the action button. send and calculate
 * reset toasts first, so a null result means the action went ahead without a toast. Results are
 * checked on the shared route in BGMapsApp.sInstance.m_CurrentRoute, the map centre, pixels of the
 * rendered m_ForScreenBMP, and the latest dialog, popup or toast.
 */
package com.mirivo.bgmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.K3.SpaceTokenizer;
import com.mirivo.bgmaps.routing.Route;
import com.mirivo.bgmaps.routing.RoutePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: search with suggestions, route ends from the map, car and public-transport routes, route details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchRouteTest {

	/**
	 * The app's current route, shared across screens; findRouteChecks also writes its ends
	 * directly.
	 */
	private static Route route() {
		return BGMapsApp.sInstance.m_CurrentRoute;
	}

	private static void assertCentredOn(K3_DPoint p) {
		assertEquals(p.X, BGMapsApp.sInstance.m_currentPoint.getPT().X, 1e-9);
		assertEquals(p.Y, BGMapsApp.sInstance.m_currentPoint.getPT().Y, 1e-9);
	}

	/**
	 * The resource id Robolectric recorded when the drawable was created, used to tell which icon
	 * a view shows.
	 */
	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private static FindActivity openFind(MainScreen main) {
		AppHost.click(main, R.id.m_main_search_button);
		return AppHost.opened(main, FindActivity.class);
	}

	/**
	 * Sets the query, clears earlier toasts and presses search. Returns the toast text, or null
	 * when none was shown.
	 */
	private static String send(FindActivity find, String text) {
		((TextView) find.findViewById(R.id.search_city)).setText(text);
		ShadowToast.reset();
		AppHost.click(find, R.id.btn_send);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Creates FindRoute with the region alias extra and fills both ends and the car toggle.
	 * Settling lets the suggestion lookups that the text triggers finish.
	 */
	private static FindRoute openRoute(String region, String begin, String end, boolean car) {
		FindRoute fr = AppHost.create(FindRoute.class, new Intent().putExtra("CurrentRegionAlias", region));
		((TextView) fr.findViewById(R.id.point1)).setText(begin);
		((TextView) fr.findViewById(R.id.point2)).setText(end);
		((ToggleButton) fr.findViewById(R.id.tb_car)).setChecked(car);
		AppHost.settle();
		return fr;
	}

	private static String calculate(FindRoute fr) {
		ShadowToast.reset();
		AppHost.click(fr, R.id.btn_calculate);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Filters the drop-down by a typed word, as the field does: its one row shows its own item. */
	private static void assertFilteredRow(MultiAutoCompleteTextView text, String word) {
		// The filter runs asynchronously, so waitFor polls for one row. The row's item_id text
		// must equal the adapter item itself.
		ArrayAdapter<?> a = (ArrayAdapter<?>) text.getAdapter();
		a.getFilter().filter(word);
		assertTrue(AppHost.waitFor(() -> a.getCount() == 1));
		assertEquals(a.getItem(0), ((TextView) a.getView(0, null, null).findViewById(R.id.item_id)).getText().toString());
	}

	/** Closes the screen (Back) while its search runs: no chooser opens on it. */
	private static void closeWhileSearching(Activity a, int button) {
		// Earlier dialogs are cleared so only one from this search would count. finish() runs
		// before settling, so the search result arrives after the screen has closed.
		ShadowAlertDialog.reset();
		a.findViewById(button).performClick();
		a.finish();
		AppHost.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchSuggestsThenOneResultShowsItInTheBalloon() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		FindActivity find = openFind(main);
		MultiAutoCompleteTextView text = find.findViewById(R.id.search_city);
		// "Ресторант Ви" yields one suggestion. Picking it replaces the typed words and ends with
		// a space added by the tokenizer.
		text.setText("Ресторант Ви");
		assertTrue(AppHost.waitFor(() -> text.getAdapter().getCount() == 1));
		text.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("Ресторант Витоша ", text.getText().toString());
		AppHost.click(find, R.id.btn_send);
		// With exactly one result the search screen finishes. The map centres on the result at a
		// zoom where ZoomInPossible is false, and the balloon shows the header without the
		// trailing space.
		assertTrue(find.isFinishing());
		AppHost.returnTo(main, find);
		assertCentredOn(new K3_DPoint(23.319, 42.693));
		assertFalse(BGMapsApp.sInstance.m_currentPoint.ZoomInPossible());
		assertEquals(View.VISIBLE, main.findViewById(R.id.testControlK).getVisibility());
		assertEquals("Ресторант Витоша", ((TextView) main.findViewById(R.id.tv_header)).getText().toString());
		// the text of the search that led to a result comes back
		assertEquals("Ресторант Витоша ", ((TextView) openFind(main).findViewById(R.id.search_city)).getText().toString());
	}

	@Test
	public void suggestionsNeedTwoCharacters() throws Exception {
		AppHost.serviceUp();
		FindActivity find = openFind(AppHost.startToMap());
		MultiAutoCompleteTextView text = find.findViewById(R.id.search_city);
		// Two characters already bring several suggestions; filtering by "Ц" narrows them to one
		// row. One character leaves the adapter empty.
		text.setText("Хо");
		assertTrue(AppHost.waitFor(() -> text.getAdapter().getCount() > 1));
		assertFilteredRow(text, "Ц");
		text.setText("Х");
		AppHost.settle();
		assertEquals(0, text.getAdapter().getCount());
		SpaceTokenizer t = new SpaceTokenizer();
		// In "бул. Вит", cursor 8, the token starts at 5, just after the space at index 4. From 0
		// the token ends at that space. terminateToken adds one space.
		assertEquals(5, t.findTokenStart("бул. Вит", 8));
		assertEquals(4, t.findTokenEnd("бул. Вит", 0));
		assertEquals("Вит ", t.terminateToken("Вит").toString());
	}

	@Test
	public void searchWithoutOneResult() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		FindActivity find = openFind(main);
		((TextView) find.findViewById(R.id.search_city)).setText("");
		find.findViewById(R.id.btn_send).performClick();
		assertEquals(View.GONE, find.findViewById(R.id.progressbar).getVisibility());
		// An unknown place gives the not-found toast and the screen stays open.
		assertEquals(find.getString(R.string.FindNotFoundResultMessage), send(find, "Несъществуващо място"));
		assertFalse(find.isFinishing());
		send(find, "Хотел");
		// "Хотел" yields two results, offered in a chooser. Picking the second finishes the
		// screen, and its row text starts with the result's Header followed by " ; ".
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getCount());
		String second = chooser.getListView().getItemAtPosition(1).toString();
		shadowOf(chooser).clickOnItem(1);
		assertTrue(find.isFinishing());
		assertTrue(second.startsWith(shadowOf(find).getResultIntent().getStringExtra("Header") + " ; "));
		FindActivity left = openFind(main);
		((TextView) left.findViewById(R.id.search_city)).setText("Хотел");
		closeWhileSearching(left, R.id.btn_send);
	}

	@Test
	public void routeEndsFromTheMapOpenFindRoute() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		View map = main.findViewById(R.id.imageView_map);
		long t = SystemClock.uptimeMillis();
		// A 50 ms tap at (100, 200) on the map opens a popup menu; its second entry sets the
		// route's begin at the tapped point.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		AppHost.settle();
		ViewGroup menu = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		menu.getChildAt(1).performClick();
		AppHost.settle();
		// the begin flag stands on the tapped point
		int flag = BGMapsApp.sInstance.m_Data.m_ForScreenBMP.getPixel(100, 185);
		assertTrue(Color.green(flag) > Color.red(flag) + 50);
		assertTrue(route().m_Params.Begin.Name.startsWith(RoutePoint._MAP_BEGIN_));
		assertFalse(K3_DPoint.IsNullOrEmpty(route().m_Params.Begin.Point));
		// Both the menu entry and the map's begin button show the light_button_from icon. Setting
		// only the begin starts no activity.
		assertEquals(R.drawable.light_button_from, resId(((ImageView) menu.getChildAt(1).findViewById(R.id.iv_icon)).getDrawable()));
		assertEquals(R.drawable.light_button_from, resId(((TextView) main.findViewById(R.id.btn_route_begin)).getCompoundDrawables()[0]));
		assertNull(shadowOf(main).getNextStartedActivity());
		FindActivity find = openFind(main);
		send(find, "Хотел Централ");
		AppHost.returnTo(main, find);
		// After a search the end button takes the balloon's result as the route end and opens
		// FindRoute with the end name filled in.
		AppHost.click(main, R.id.btn_route_end);
		assertEquals("Хотел Централ", route().m_Params.End.Name);
		assertEquals(23.3225, route().m_Params.End.Point.X, 1e-9);
		FindRoute fr = AppHost.opened(main, FindRoute.class);
		assertEquals("Хотел Централ", ((TextView) fr.findViewById(R.id.point2)).getText().toString());
	}

	@Test
	public void carRouteIsDrawnFromItsStartAndDetailed() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		// FindRoute is opened from the map. Each end has exactly one suggestion, and the begin
		// suggestion is shown with its street prefix.
		main.openFindRouteActivity();
		FindRoute fr = AppHost.opened(main, FindRoute.class);
		MultiAutoCompleteTextView begin = fr.findViewById(R.id.point1), end = fr.findViewById(R.id.point2);
		begin.setText("Витоша 1");
		end.setText("Шишман");
		((ToggleButton) fr.findViewById(R.id.tb_car)).setChecked(true);
		assertTrue(AppHost.waitFor(() -> begin.getAdapter().getCount() == 1 && end.getAdapter().getCount() == 1));
		assertEquals("бул. Витоша 1", begin.getAdapter().getItem(0));
		// No toast, so the route was calculated; the screen finishes and the map centres on
		// 23.321, 42.6953.
		assertNull(calculate(fr));
		assertTrue(fr.isFinishing());
		AppHost.returnTo(main, fr);
		assertTrue(route().IsValid());
		assertCentredOn(new K3_DPoint(23.321, 42.6953));
		// the route runs east from the start, at the centre of the map
		Bitmap b = BGMapsApp.sInstance.m_Data.m_ForScreenBMP;
		// Red is low at three quarters of the width and high at one quarter on the middle row, so
		// the route is drawn east of the centre and not west.
		assertTrue(Color.red(b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2)) < 100);
		assertTrue(Color.red(b.getPixel(b.getWidth() / 4, b.getHeight() / 2)) > 200);
		AppHost.click(main, R.id.btn_route_details);
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Маршрут с автомобил", ((TextView) details.findViewById(R.id.tv_label)).getText().toString());
		ListView rows = details.findViewById(R.id.listView1);
		// The details list has one row more than the route parts, so row i selects part i - 1: row
		// 2 selects part 1, and the map centres on that part's location.
		assertEquals(route().GetResultCar().Parts.size() + 1, rows.getCount());
		shadowOf(rows).performItemClick(2);
		AppHost.settle();
		assertEquals(1, route().m_SelectedPartIndex);
		assertCentredOn(route().GetResultCar().Parts.get(1).Location);
	}

	@Test
	public void publicTransportRouteAndDetails() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		// Without the car toggle, the route from "Витоша 1" to "Малинов" in Sofia is calculated by
		// public transport.
		FindRoute fr = openRoute("sofia", "Витоша 1", "Малинов", false);
		assertNull(calculate(fr));
		assertTrue(fr.isFinishing());
		AppHost.click(main, R.id.btn_route_details);
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Маршрут с градски транспорт", ((TextView) details.findViewById(R.id.tv_label)).getText().toString());
		ListView rows = details.findViewById(R.id.listView1);
		// header, A, one row per leg but the last, B
		assertEquals(route().GetResultPublic().Parts.size() + 2, rows.getCount());
		// With a header and the A row before the legs, row i selects part i - 2: row 3 selects
		// part 1, and the map centres on its first stop.
		shadowOf(rows).performItemClick(3);
		AppHost.settle();
		assertEquals(1, route().m_SelectedPartIndex);
		assertCentredOn(route().GetResultPublic().Parts.get(1).Stops.get(0).Location);
		AppHost.click(main, R.id.btn_route_details);
		// The details dialog's new-route button opens FindRoute again.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_new).performClick();
		AppHost.opened(main, FindRoute.class);
	}

	@Test
	public void findRouteChecks() throws Exception {
		AppHost.serviceUp();
		AppHost.startToMap();
		// Checks run in this order: missing begin, missing end, equal ends, and public transport
		// outside region "sofia". Each one gives its own toast.
		assertEquals("Няма въведено начало!", calculate(openRoute("sofia", "", "Шишман", true)));
		assertEquals("Няма въведен край!", calculate(openRoute("sofia", "Шишман", "", true)));
		assertEquals("Началната и крайната точки съвпадат!", calculate(openRoute("sofia", "Шишман", "Шишман", true)));
		assertEquals("Маршрут с градски транспорт е наличен само за София!",
				calculate(openRoute("bg", "Княз Александър", "Тримонциум", false)));
		// "Хотел" as the begin has two suggestions. Calculating offers both in a chooser, and
		// cancelling it gives the no-begin-chosen toast.
		FindRoute several = openRoute("sofia", "Хотел", "Шишман", true);
		MultiAutoCompleteTextView begin = several.findViewById(R.id.point1);
		assertTrue(AppHost.waitFor(() -> begin.getAdapter().getCount() == 2));
		assertFilteredRow(begin, "Ц");
		calculate(several);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getCount());
		chooser.cancel();
		AppHost.settle();
		assertEquals("Не е избрана начална точка", ShadowToast.getTextOfLatestToast());
		closeWhileSearching(openRoute("sofia", "Хотел", "Шишман", true), R.id.btn_calculate);
		// Ends are written straight onto the shared route before the screen is created, with the
		// end at 30.0, 45.0. The test service finds no route, so the no-route toast appears and
		// the screen stays open.
		route().m_Params.Begin = new RoutePoint(new K3_DPoint(23.3, 42.7), "a", true);
		route().m_Params.End = new RoutePoint(new K3_DPoint(30.0, 45.0), "b", true);
		FindRoute none = AppHost.create(FindRoute.class, new Intent().putExtra("CurrentRegionAlias", "sofia"));
		assertEquals("Не е намерен маршрут!", calculate(none));
		assertFalse(none.isFinishing());
	}
}
