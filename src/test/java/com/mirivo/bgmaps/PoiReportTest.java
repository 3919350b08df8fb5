/*
 * Robolectric tests for POI layers, balloons and the forms that send a new POI, an inaccuracy
 * report and a city complaint. The helpers chain the UI. chooseLayer goes through the layers
 * screen and back to the map. openBalloon picks a row of the object list and opens the balloon's
 * full screen, whose buttons lead to the forms. Assertions read BGMapsApp.sInstance (current POIs,
 * current layer, the rendered m_ForScreenBMP) and the latest dialog or toast. Service availability
 * is switched through AppHost.serviceUp and serviceDown, and VIP logos through the shared
 * AppHost.service.logos flag.
 */
package com.mirivo.bgmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.MapEngine.ScreenTransformations;
import com.mirivo.bgmaps.MyCity.ComplainDialog;
import com.mirivo.bgmaps.POI.Category;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.POI.SelectLayers;
import com.mirivo.bgmaps.POI.SendPOI;
import com.mirivo.bgmaps.inaccuracy.InaccuracyReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiReportTest {

	/**
	 * Category ids of the two built-in layers, bike lanes and parking. The layers list is compared
	 * against them, and chooseLayer picks them like any other category.
	 */
	private static final int PARKING = 123456789, BIKE_LANES = 123456790;

	/** Layers button; clicks the category in the VIP list, else in the grouped list; back to the map. */
	private static void chooseLayer(MainScreen main, int categoryId) {
		// Opens the layers screen from the map; AppHost.opened returns the started SelectLayers
		// activity.
		AppHost.click(main, R.id.m_main_poi);
		SelectLayers layers = AppHost.opened(main, SelectLayers.class);
		ExpandableListView list = layers.getExpandableListView();
		ListView vip = (ListView) layers.findViewById(R.id.listVIP);
		boolean done = false;
		// done is assigned inside the condition, so both loops stop at the first match. The VIP
		// list is searched first, and the grouped list only when the id was not found there.
		for (int i = 0; !done && i < vip.getAdapter().getCount(); i++)
			if (done = ((Category) vip.getAdapter().getItem(i)).Id == categoryId) vip.performItemClick(null, i, i);
		for (int g = 0; !done && g < list.getExpandableListAdapter().getGroupCount(); g++)
			for (int c = 0; !done && c < list.getExpandableListAdapter().getChildrenCount(g); c++)
				if (done = ((Category) list.getExpandableListAdapter().getChild(g, c)).Id == categoryId) {
					// The group is expanded first because only visible children have a flat list
					// position; performItemClick takes that flat position.
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
				}
		// Fails with the category id when neither list holds it.
		assertTrue("category " + categoryId + " listed", done);
		// Confirms the choice; returnTo hands the layers screen's result back to the map before
		// the caller checks POIs.
		AppHost.click(layers, R.id.custom_btn_send);
		AppHost.returnTo(main, layers);
	}

	/**
	 * Headers of the POIs the POI manager currently shows, in its order; tests check membership or
	 * compare the whole list.
	 */
	private static List<String> shown() {
		List<String> names = new ArrayList<>();
		for (POI_Extended p : BGMapsApp.sInstance.m_POI_Manager.GetCurrentPOIs()) names.add(p.Header);
		return names;
	}

	/** Asserts that the map shows the category's icon on the POI: its middle pixel, above the point or centred on it. */
	private static void assertIconDrawn(int categoryId, String header, boolean centred) {
		// The category's icon bitmap, as loaded by the POI manager, is the reference for the
		// colour check.
		Bitmap icon = BGMapsApp.sInstance.m_POI_Manager.getViewCategoryById(categoryId).Icon;
		assertNotNull(icon);
		K3_DPoint at = null;
		// The location of the POI with that header, taken from the current POIs; with duplicates
		// the last match wins.
		for (POI_Extended p : BGMapsApp.sInstance.m_POI_Manager.GetCurrentPOIs()) if (p.Header.equals(header)) at = p.Location;
		Point px = ScreenTransformations.PixelsFromScreenTL(at, BGMapsApp.sInstance.m_currentPoint.GetCurrentGrid(),
				BGMapsApp.sInstance.m_ScreenSize, BGMapsApp.sInstance.m_currentPoint.getPT());
		// A non-centred icon stands above its point, so the probe moves up by icon height * 50 /
		// ZoomPercent. For a 32 px icon at ZoomPercent 100 that is 16 px, the middle of the icon.
		// A centred logo is probed on the point itself.
		int up = centred ? 0 : icon.getHeight() * 50 / BGMapsApp.m_MapConfig.ZoomPercent;
		int want = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), got = BGMapsApp.sInstance.m_Data.m_ForScreenBMP.getPixel(px.x, px.y - up);
		// Shifts 0, 8 and 16 compare blue, green and red. Each channel must be within 15 of the
		// icon's middle pixel, and alpha is not compared. On failure the message gives the drawn
		// pixel in hex.
		for (int shift = 0; shift <= 16; shift += 8)
			assertTrue(Integer.toHexString(got), Math.abs((want >> shift & 0xff) - (got >> shift & 0xff)) < 16);
	}

	/** The object list: picks the named row, which opens its balloon; then the balloon's full screen. */
	private static BalloonFullscreen openBalloon(MainScreen main, String header) {
		// The object-list button opens an AlertDialog whose list holds the shown POIs.
		AppHost.click(main, R.id.m_main_list_pois);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = list.getListView();
		int row = -1;
		// Disabled rows are skipped, and only enabled rows are matched by their text1 text. With
		// two rows of the same header, the last one is used.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (!rows.getAdapter().isEnabled(i)) continue;
			else if (((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.text1)).getText().toString().equals(header)) row = i;
		assertTrue(header + " listed", row >= 0);
		// A click on the row opens the balloon (testControlK) on the map; its header must match
		// before btn_more opens the full screen.
		shadowOf(list).clickOnItem(row);
		AppHost.settle();
		View balloon = main.findViewById(R.id.testControlK);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals(header, ((TextView) balloon.findViewById(R.id.tv_header)).getText().toString());
		balloon.findViewById(R.id.btn_more).performClick();
		return AppHost.opened(main, BalloonFullscreen.class);
	}


	/**
	 * The message of the latest AlertDialog, which the forms use to confirm a send or report an
	 * error.
	 */
	private static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Layer 1 shows the pizzeria but not the hotel, with its icon drawn above the point. After the
	 * map moves, VIP layer 10 shows only the bank, with its logo centred on the point. Choosing
	 * layer 10 again empties the shown POIs and sets the current layer's Type to -1.
	 */
	@Test
	public void layerDrawsItsPoisWithIconsAndChoosingItAgainClearsIt() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		chooseLayer(main, 1);
		assertTrue(shown().toString(), shown().contains("Пицария Център") && !shown().contains("Хотел Централ"));
		assertIconDrawn(1, "Пицария Център", false);	// assets/cat_1.png
		BGMapsApp.sInstance.SetMapPosition2(new K3_DPoint(23.3205, 42.6955));
		chooseLayer(main, 10);
		assertEquals(List.of("Банка Партньор - клон Център"), shown());
		assertIconDrawn(10, "Банка Партньор - клон Център", true);	// GetLogo
		chooseLayer(main, 10);
		assertTrue(shown().isEmpty());
		assertEquals(-1, BGMapsApp.sInstance.m_currentLayer.Type);
	}

	@Test
	public void vipLayerWhoseLogoTheServiceFailsIsListedWithoutIt() throws Exception {
		// Logos are switched off in the shared service. The finally block turns them back on even
		// when an assertion fails, so later tests get logos again. The test passes when the
		// balloon's full screen still opens for the VIP bank.
		AppHost.serviceUp().logos = false;
		try {
			MainScreen main = AppHost.startToMap();
			BGMapsApp.sInstance.SetMapPosition2(new K3_DPoint(23.3205, 42.6955));
			chooseLayer(main, 10);
			openBalloon(main, "Банка Партньор - клон Център");
		} finally {
			AppHost.service.logos = true;
		}
	}

	/** The category ids the layers screen lists in its groups. */
	private static List<Integer> listed(SelectLayers layers) {
		// Ids are collected group by group and child by child, so the list keeps the screen's
		// order.
		List<Integer> ids = new ArrayList<>();
		android.widget.ExpandableListAdapter a = layers.getExpandableListView().getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++) ids.add(((Category) a.getChild(g, c)).Id);
		return ids;
	}

	@Test
	public void layersListTheCategoriesOfTheMapsScaleAndTheVipLogos() throws Exception {
		AppHost.serviceUp();
		AppHost.startToMap();
		// SelectLayers is created directly with the CityScale extra, without going through the map
		// button.
		SelectLayers city = AppHost.create(SelectLayers.class, new Intent().putExtra("CityScale", true));
		// At city scale the two built-in layers sit between categories 2 and 3. At country scale
		// both are gone, together with categories 1 and 4.
		assertEquals(List.of(1, 2, PARKING, BIKE_LANES, 3, 4, 10), listed(city));
		ListView vip = (ListView) city.findViewById(R.id.listVIP);
		// Exactly one VIP row, and its logo image holds a bitmap.
		assertEquals(1, vip.getAdapter().getCount());
		ImageView logo = (ImageView) vip.getAdapter().getView(0, null, vip).findViewById(R.id.logo);
		assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());	// GetLogo, big
		SelectLayers country = AppHost.create(SelectLayers.class, new Intent().putExtra("CityScale", false));
		assertEquals(List.of(2, 3, 10), listed(country));
	}

	@Test
	public void builtInLayersDrawBikeLanesAndParkingZonesWhoseListIsTheLegend() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		// Each built-in layer brings its own items into the shown POIs. After parking is chosen,
		// the object list opens with the parking-zones title, serving as that layer's legend.
		chooseLayer(main, BIKE_LANES);
		assertTrue(shown().toString(), shown().contains("бул. Витоша"));
		chooseLayer(main, PARKING);
		assertTrue(shown().toString(), shown().contains("Синя зона"));
		AppHost.click(main, R.id.m_main_list_pois);
		assertEquals("Зони за паркиране", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void objectOnScreenPickedFromTheListOpensItsBalloon() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		// The hotel is reached through layer 2. For an anonymous user the full screen's new-POI
		// button is disabled.
		chooseLayer(main, 2);
		BalloonFullscreen full = openBalloon(main, "Хотел Централ");
		assertEquals("Хотел Централ", ((TextView) full.findViewById(R.id.tv_header)).getText().toString());
		assertFalse(full.findViewById(R.id.btn_new_poi).isEnabled());	// anonymous
	}

	@Test
	public void registeredUserSendsANewPoiThatIsThenAmongMyPlaces() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		// Logs in with the test service's account, so the full screen allows a new POI.
		assertTrue(BGMapsApp.sInstance.LogInBG("test@example.com", "secret"));
		chooseLayer(main, 1);
		BalloonFullscreen full = openBalloon(main, "Пицария Център");
		AppHost.click(full, R.id.btn_new_poi);
		SendPOI send = AppHost.opened(full, SendPOI.class);
		// The name carries System.nanoTime(), so the check against My places can only match this
		// send.
		String name = "Кафе " + System.nanoTime();
		AppHost.type(send, R.id.et_name, name);
		AppHost.type(send, R.id.et_descr, "Кафе и сладкиши");
		((Spinner) send.findViewById(R.id.spinner1)).setSelection(1);	// Ресторанти
		send.findViewById(R.id.custom_btn_send).performClick();
		// The send button is disabled at once, before the looper settles, so a second tap cannot
		// send again.
		assertFalse(send.findViewById(R.id.custom_btn_send).isEnabled());	// no second send
		AppHost.settle();
		assertEquals(send.getString(R.string.SendPOIOKexplanation), dialogText());
		// My places is opened from the map, and the POI manager's GetMyPOIs must now include the
		// new name.
		AppHost.click(main, R.id.m_main_my_places);
		AppHost.opened(main, My.class);
		List<String> mine = new ArrayList<>();
		for (POI_Extended p : BGMapsApp.sInstance.m_POI_Manager.GetMyPOIs()) mine.add(p.Header);
		assertTrue(mine.toString(), mine.contains(name));
	}

	@Test
	public void sendPoiRefusesAnEmptyNameOrDescriptionAndNoType() {
		// SendPOI is created directly with coordinates, a new flag and one category name with its
		// id; no map or balloon is involved.
		Intent in = new Intent().putExtra("new", true).putExtra("X", 23.32).putExtra("Y", 42.69)
				.putStringArrayListExtra("categorynames", new ArrayList<>(List.of("Ресторанти")))
				.putIntegerArrayListExtra("categoryIDs", new ArrayList<>(List.of(1)));
		SendPOI send = AppHost.create(SendPOI.class, in);
		// Checks run in the order name, description, type. Each failure gives a toast naming the
		// missing field, with the length note on the two text fields.
		send.findViewById(R.id.custom_btn_send).performClick();
		assertEquals(send.getString(R.string._POI_Name) + send.getString(R.string.upto100chars), ShadowToast.getTextOfLatestToast());
		AppHost.type(send, R.id.et_name, "Кафе");
		send.findViewById(R.id.custom_btn_send).performClick();
		assertEquals(send.getString(R.string._Description) + send.getString(R.string.upto100chars), ShadowToast.getTextOfLatestToast());
		AppHost.type(send, R.id.et_descr, "Кафе и сладкиши");
		send.findViewById(R.id.custom_btn_send).performClick();
		assertEquals(send.getString(R.string.PleaseSelectType), ShadowToast.getTextOfLatestToast());
		// The progress bar stays GONE while any check fails, showing that nothing was started.
		assertEquals(View.GONE, send.findViewById(R.id.progressbar).getVisibility());	// nothing sent
		((Spinner) send.findViewById(R.id.spinner1)).setSelection(1);
		send.findViewById(R.id.custom_btn_send).performClick();	// left while it sends
		// Back while the send runs: after settling, no AlertDialog has appeared on the closed
		// form.
		send.onBackPressed();
		AppHost.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anonymousUserReportsAnInaccuracy() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		chooseLayer(main, 1);
		BalloonFullscreen full = openBalloon(main, "Пицария Център");
		// From the balloon's full screen the inaccuracy form opens. An anonymous sender fills in
		// both the message and an e-mail, and success shows the confirmation dialog.
		AppHost.click(full, R.id.btn_incorrect);
		InaccuracyReport report = AppHost.opened(full, InaccuracyReport.class);
		AppHost.type(report, R.id.et_message, "Заведението е затворено");
		AppHost.type(report, R.id.et_mail, "reader@example.com");
		AppHost.click(report, R.id.custom_btn_send);
		assertEquals(report.getString(R.string.InacuracySendOKexplain), dialogText());
	}

	@Test
	public void inaccuracyReportNeedsAMessageAndFromAnAnonymousUserAnEmail() throws Exception {
		// The service is down, so the forms' checks and error paths run without a reply.
		AppHost.serviceDown();
		InaccuracyReport anonymous = AppHost.create(InaccuracyReport.class, new Intent().putExtra("Registered", false));
		// Anonymous form: an empty message is refused first, then a missing e-mail.
		anonymous.findViewById(R.id.custom_btn_send).performClick();
		assertEquals(anonymous.getString(R.string.problem_description_hint), ShadowToast.getTextOfLatestToast());
		AppHost.type(anonymous, R.id.et_message, "Грешно име на улица");
		anonymous.findViewById(R.id.custom_btn_send).performClick();
		assertEquals(anonymous.getString(R.string.e_mail), ShadowToast.getTextOfLatestToast());
		InaccuracyReport registered = AppHost.create(InaccuracyReport.class, new Intent().putExtra("Registered", true));
		// With the Registered extra the e-mail field is INVISIBLE and only the message is needed.
		assertEquals(View.INVISIBLE, registered.findViewById(R.id.et_mail).getVisibility());
		AppHost.type(registered, R.id.et_message, "Грешно име на улица");
		AppHost.click(registered, R.id.custom_btn_send);
		// The send fails for want of a service. The form stays open with its button enabled for
		// another try.
		assertEquals(registered.getString(R.string.ErrorSending), dialogText());	// sent, but no service
		assertFalse(registered.isFinishing());
		assertTrue(registered.findViewById(R.id.custom_btn_send).isEnabled());	// another try
		// The error dialog is kept. After a second send and Back, assertSame shows that no new
		// dialog followed it.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		registered.findViewById(R.id.custom_btn_send).performClick();	// left while it sends
		assertFalse(registered.findViewById(R.id.custom_btn_send).isEnabled());
		registered.onBackPressed();
		AppHost.settle();
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
		K3_DPoint at = new K3_DPoint(23.32, 42.69);
		// With the service down, both data-service calls return -1 directly.
		assertEquals(-1, BGMapsApp.m_android_dataService.StoreInaccuracyReport2("m5k", at, new Point(480, 800), "sofia", "", "", "a", "", at));
		assertEquals(-1, BGMapsApp.m_android_dataService.MyCityAddComplaintPoi("sofia", "a", "b", at));
	}

	@Test
	public void registeredUserSendsACityComplaint() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		assertTrue(BGMapsApp.sInstance.LogInBG("test@example.com", "secret"));
		chooseLayer(main, 1);
		BalloonFullscreen full = openBalloon(main, "Пицария Център");
		// The complaint form gets the region alias of the balloon's place, here "sofia".
		AppHost.click(full, R.id.btn_complaint);
		ComplainDialog complaint = AppHost.opened(full, ComplainDialog.class);
		assertEquals("sofia", complaint.getIntent().getStringExtra("RegionAlias"));
		// An empty header is refused with the header toast. With header and message filled in, the
		// moderation notice is shown.
		AppHost.click(complaint, R.id.btn_send);
		assertEquals(complaint.getString(R.string._Header), ShadowToast.getTextOfLatestToast());
		AppHost.type(complaint, R.id.mycity_edittext_header, "Счупен тротоар");
		AppHost.type(complaint, R.id.mycity_edittext_message, "Пред входа");
		AppHost.click(complaint, R.id.btn_send);
		assertEquals("Вашият сигнал ще бъде разгледан от модератор и изпратен!", dialogText());
	}

	@Test
	public void complaintThatTheServiceRefusesShowsAnErrorAndKeepsTheForm() throws Exception {
		AppHost.serviceUp();
		assertTrue(BGMapsApp.sInstance.LogInBG("test@example.com", "secret"));
		// The form is created directly for a point and a region alias, with only a header filled
		// in. The test service refuses the complaint, so the error dialog shows and the form does
		// not finish.
		Intent in = new Intent().putExtra("X", 24.75).putExtra("Y", 42.14).putExtra("RegionAlias", "plovdiv");
		ComplainDialog complaint = AppHost.create(ComplainDialog.class, in);
		AppHost.type(complaint, R.id.mycity_edittext_header, "Счупен тротоар");
		AppHost.click(complaint, R.id.btn_send);
		assertEquals("Грешка при изпращане!", dialogText());
		assertFalse(complaint.isFinishing());
	}
}
