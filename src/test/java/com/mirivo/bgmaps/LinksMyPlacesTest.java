/*
 * Robolectric tests of links, which are saved or shared points, and of the My places screen, run
 * against the data service that AppHost brings up or down. Most tests register a fresh account
 * through the service and store that login, so the app logs in at start. They then act through the
 * map balloon, the share chooser, the ModifyLink and SendPOI editors and the My list. Results are
 * checked on screen and also by reading the account's links and POIs back from the service with
 * GetMyLinks and GetMyPOIs. Shared-link tests launch MainScreen with an ACTION_VIEW intent and
 * first answer the terms and news screens.
 */
package com.mirivo.bgmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.bgmaps.K3.DoubleRect;
import com.mirivo.bgmaps.K3.K3_DPoint;
import com.mirivo.bgmaps.ObjectsBase.BaseElement;
import com.mirivo.bgmaps.POI.POI_Extended;
import com.mirivo.bgmaps.POI.SendPOI;
import com.mirivo.bgmaps.POI.ShapeConfig;
import com.mirivo.bgmaps.hyperlink.K3_HyperLink;
import com.mirivo.bgmaps.hyperlink.ModifyLink;
import com.mirivo.bgmaps.profile.LoggedUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LinksMyPlacesTest {

	/** Stores a login as an earlier log-in does; the app's start then logs in through LogInBG. */
	private static void storeLogin(String email, String pass) {
		// Fills in the app's LoggedUser in place and saves it, and also saves BGMAPS as the last
		// login type, which the start reads to choose how to log in.
		LoggedUser u = BGMapsApp.sInstance.m_LoggedUser;
		u.Type = "BGMAPS";
		u.Login_Email = email;
		u.BG_Password = pass;
		u.Save();
		LoggedUser.SaveLastLoginType("BGMAPS");
	}

	/** Starts the app as a freshly registered user (own links and POIs only). */
	private static MainScreen startAsUser() throws Exception {
		AppHost.serviceUp();
		// A nanoTime-based email makes each run a new account whose links and POIs start empty,
		// which checks such as myLinkHeaders().isEmpty() rely on.
		String email = "links" + System.nanoTime() + "@example.com";
		// RegisterBG answers with a string starting with "true" on success; the whole reply is the
		// assertion message, so a failure shows the service's text.
		String r = BGMapsApp.m_android_dataService.RegisterBG("dev", email, "secret1", "Иван", "Петров", "0888000000");
		assertTrue(r, r.startsWith("true"));
		storeLogin(email, "secret1");
		MainScreen main = AppHost.startToMap();
		// Proves the stored login took effect during the start.
		assertFalse(BGMapsApp.sInstance.m_LoggedUser.IsAnonymous());
		return main;
	}

	/** Launches MainScreen as a browser does for a shared link, then answers the first-run screens. */
	private static MainScreen startWithLink(String url) {
		// setClassName sends the intent straight to MainScreen, as when a browser hands the URL to
		// the app.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName("com.mirivo.bgmaps", MainScreen.class.getName());
		MainScreen main = AppHost.create(MainScreen.class, view);
		AppHost.settle();
		// The start shows the terms screen and then the news screen; each Ok followed by returnTo
		// brings control back to main.
		FirstActivity terms = AppHost.opened(main, FirstActivity.class);
		AppHost.click(terms, R.id.btn_Ok);
		AppHost.returnTo(main, terms);
		NewsActivity news = AppHost.opened(main, NewsActivity.class);
		AppHost.click(news, R.id.btn_Ok);
		AppHost.returnTo(main, news);
		// The caller checks the balloon and map point, which are only meaningful once the map data
		// is inited.
		AppHost.waitFor(() -> BGMapsApp.sInstance.m_Data.IsInited());
		AppHost.settle();
		return main;
	}

	/** Taps the map centre and picks "Information" in the quick action bar. */
	private static void infoAtCentre(MainScreen main) {
		ImageView img = main.findViewById(R.id.imageView_map);
		float x = img.getWidth() / 2f, y = img.getHeight() / 2f;
		// A DOWN and an UP at one point with no move in between is a tap; the events go straight
		// to main.onTouch rather than through view dispatch.
		main.onTouch(img, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		main.onTouch(img, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.settle();
		// The tap opens a popup menu; its first entry in the tracks group is clicked.
		ViewGroup tracks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		tracks.getChildAt(0).performClick();
		AppHost.settle();
	}

	private static String balloonHeader(MainScreen main) {
		// The balloon must be visible, so the header read is the current one and not a leftover.
		assertEquals(View.VISIBLE, main.findViewById(R.id.testControlK).getVisibility());
		return ((TextView) main.findViewById(R.id.tv_header)).getText().toString();
	}

	/** The text of the share chooser that was started last. */
	private static String sharedText(MainScreen main) {
		// getNextStartedActivity takes the activity off the queue, so each share can be read once.
		// It must be a chooser wrapping an ACTION_SEND whose EXTRA_TEXT is returned.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static My myPlaces(MainScreen main) {
		AppHost.click(main, R.id.m_main_my_places);
		return AppHost.opened(main, My.class);
	}

	/** Row `child` of group 0 (links) or 1 (POIs), as the list draws it. */
	private static View row(My my, int group, int child) {
		ExpandableListAdapter a = my.getExpandableListAdapter();
		assertTrue(child < a.getChildrenCount(group));
		// With a null convertView the adapter builds a new row view, as the list does, so clicks
		// on its children run the adapter's listeners.
		return a.getChildView(group, child, false, null, my.getExpandableListView());
	}

	private static POI_Extended poi(int id, String name) {
		// A fixed point in the sofia region; the bounding rect is that point alone.
		K3_DPoint at = new K3_DPoint(23.33, 42.69);
		return new POI_Extended(1, id, "", name, "Своя", "", at, "sofia",
				ShapeConfig.GetPointDefault(), "", new DoubleRect(at.X, at.Y, at.X, at.Y), 1);
	}

	private static int ownPoi(String name) {
		// Sending with id -1 creates a new POI and returns its id, which must be positive; the
		// offline case at the end of this class gets -1 instead.
		int id = BGMapsApp.m_android_dataService.SendPOI(poi(-1, name));
		assertTrue(id > 0);
		return id;
	}

	private static String link(String header, String description) {
		// NewLink2 returns the new link's key. The link's point 23.3, 42.7 on scale m5k is where
		// tests later expect the map to be centred.
		return BGMapsApp.m_android_dataService.NewLink2(new K3_HyperLink(new K3_DPoint(23.3, 42.7), "m5k", header, description, "", "sofia", false));
	}

	private static ArrayList<String> myLinkHeaders() {
		ArrayList<String> h = new ArrayList<String>();
		// Reads the account's links back from the service, so the checks do not depend on what the
		// screens show.
		for (K3_HyperLink l : BGMapsApp.m_android_dataService.GetMyLinks(100, 1)) h.add(l.Header);
		return h;
	}

	private static ArrayList<String> myPoiHeaders() {
		ArrayList<String> h = new ArrayList<String>();
		for (POI_Extended p : BGMapsApp.m_android_dataService.GetMyPOIs(100, 1)) h.add(p.Header);
		return h;
	}

	/**
	 * Success is seen three ways: the Ready2 toast, the editor finishing, and the header appearing
	 * among the service's links.
	 */
	@Test
	public void balloonSavesThePointAsMyLink() throws Exception {
		MainScreen main = startAsUser();
		infoAtCentre(main);
		AppHost.click(main, R.id.btn_createlink);
		ModifyLink edit = AppHost.opened(main, ModifyLink.class);
		String name = "Среща " + System.nanoTime();
		((EditText) edit.findViewById(R.id.et_header)).setText(name);
		AppHost.click(edit, R.id.custom_btn_send);
		assertEquals(edit.getString(R.string.Ready2), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		assertTrue(myLinkHeaders().contains(name));
	}

	/**
	 * Each refusal's toast names the missing field, the editor stays open, and nothing reaches the
	 * service.
	 */
	@Test
	public void linkEditorRefusesEmptyHeaderOrDescription() throws Exception {
		MainScreen main = startAsUser();
		infoAtCentre(main);
		AppHost.click(main, R.id.btn_createlink);
		ModifyLink edit = AppHost.opened(main, ModifyLink.class);
		((EditText) edit.findViewById(R.id.et_header)).setText("");
		AppHost.click(edit, R.id.custom_btn_send);
		assertEquals(edit.getString(R.string._Header), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.et_header)).setText("Заглавие");
		((EditText) edit.findViewById(R.id.et_description)).setText("");
		AppHost.click(edit, R.id.custom_btn_send);
		assertEquals(edit.getString(R.string._Description), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertTrue(myLinkHeaders().isEmpty());
	}

	@Test
	public void sharingAnAddressCreatesALinkAndOffersItsText() throws Exception {
		MainScreen main = startAsUser();
		infoAtCentre(main);
		String header = balloonHeader(main);
		String description = ((TextView) main.findViewById(R.id.tv_description)).getText().toString();
		AppHost.click(main, R.id.btn_share);
		String text = sharedText(main);
		// The shared text is header, description and link URL joined by "; ". Whatever follows the
		// URL base is the new link's key, which must resolve back to the same header.
		String prefix = header + "; " + description + "; http://www.tilemaps.example/link/";
		assertTrue(text, text.startsWith(prefix));
		String key = text.substring(prefix.length());
		assertEquals(header, BGMapsApp.m_android_dataService.GetObjectFromLinkKey(key).get("Header"));
	}

	/**
	 * Sharing an own POI reuses its existing key via GetShareURL and creates no new link.
	 */
	@Test
	public void sharingAnObjectOffersItsOwnKey() throws Exception {
		MainScreen main = startAsUser();
		ownPoi("Кафе " + System.nanoTime());
		My my = myPlaces(main);
		// Clicking the POI row's text opens it on the map and closes My.
		row(my, 1, 0).findViewById(R.id.text1).performClick();
		AppHost.returnTo(main, my);
		String key = BGMapsApp.sInstance.m_POI_Manager.GetMyPOIs().get(0).Key;
		AppHost.click(main, R.id.btn_share);
		assertTrue(sharedText(main).endsWith("; " + BaseElement.GetShareURL(key)));
		assertTrue(myLinkHeaders().isEmpty());
	}

	@Test
	public void sharedLinkOpensItsObjectInTheBalloon() throws Exception {
		AppHost.serviceUp();
		// The link is created through a separate log-in, and the app is then started from its
		// share URL.
		assertTrue(BGMapsApp.sInstance.LogInBG("test@example.com", "secret"));
		String name = "Споделено " + System.nanoTime();
		String key = link(name, "при фонтана");
		MainScreen main = startWithLink(BaseElement.GetShareURL(key));
		assertEquals(name, balloonHeader(main));
		K3_DPoint centre = BGMapsApp.sInstance.m_currentPoint.getPT();
		// The map is centred on the link's point, 23.3, 42.7.
		assertEquals(23.3, centre.X, 1e-6);
		assertEquals(42.7, centre.Y, 1e-6);
	}

	@Test
	public void unknownSharedKeyStartsNormally() throws Exception {
		AppHost.serviceUp();
		// A well-formed key that matches nothing: the start still completes, no balloon shows, and
		// the map stays at AppData's default point.
		MainScreen main = startWithLink(BaseElement.GetShareURL("0123456789ABCDEF0123456789ABCDEF"));
		assertTrue(BGMapsApp.sInstance.m_Data.IsInited());
		assertNotEquals(View.VISIBLE, main.findViewById(R.id.testControlK).getVisibility());
		assertEquals(AppData.m_DefaultPoint.X, BGMapsApp.sInstance.m_currentPoint.getPT().X, 1e-6);
	}

	@Test
	public void myPlacesListsLinksAndPoisAndOpensARowOnTheMap() throws Exception {
		MainScreen main = startAsUser();
		String name = "Вкъщи " + System.nanoTime();
		link(name, "тук");
		ownPoi("Гараж " + System.nanoTime());
		My my = myPlaces(main);
		// Group 0 holds links and group 1 holds POIs; the fresh account has one of each.
		assertEquals(1, my.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(1, my.getExpandableListAdapter().getChildrenCount(1));
		View r = row(my, 0, 0);
		assertEquals(name, ((TextView) r.findViewById(R.id.tv_header)).getText().toString());
		assertNotNull(((ImageView) r.findViewById(R.id.imagebackground)).getDrawable());
		assertNotNull(((ImageView) row(my, 1, 0).findViewById(R.id.imagebackground)).getDrawable());
		// Clicking the link row closes My and, after the return, shows the link in the balloon
		// centred on its point.
		r.performClick();
		assertTrue(my.isFinishing());
		AppHost.returnTo(main, my);
		assertEquals(name, balloonHeader(main));
		assertEquals(23.3, BGMapsApp.sInstance.m_currentPoint.getPT().X, 1e-6);
		assertEquals(42.7, BGMapsApp.sInstance.m_currentPoint.getPT().Y, 1e-6);
	}

	/**
	 * Without a login, My places is disabled, link creation is hidden and sharing is disabled.
	 */
	@Test
	public void anonymousUserHasNoMyPlacesNorLinkCreation() throws Exception {
		AppHost.serviceUp();
		MainScreen main = AppHost.startToMap();
		assertFalse(main.findViewById(R.id.m_main_my_places).isEnabled());
		assertNotEquals(View.VISIBLE, main.findViewById(R.id.btn_createlink).getVisibility());
		assertFalse(main.findViewById(R.id.btn_share).isEnabled());
	}

	@Test
	public void sharingAnAddressWithoutServiceReportsTheError() throws Exception {
		MainScreen main = startAsUser();
		infoAtCentre(main);
		// The service goes down only after the balloon is shown, so it is the share itself that
		// fails: an ErrorSaving toast appears and no chooser starts.
		AppHost.serviceDown();
		AppHost.click(main, R.id.btn_share);
		assertEquals(main.getString(R.string.ErrorSaving), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void editOfALinkGoneFromTheServiceKeepsTheEditorOpen() throws Exception {
		MainScreen main = startAsUser();
		String key = link("Изтрито другаде " + System.nanoTime(), "тук");
		My my = myPlaces(main);
		// The link is deleted behind the open list's back, so the row still offers it for editing.
		assertTrue(BGMapsApp.m_android_dataService.DeleteLink(key));
		row(my, 0, 0).findViewById(R.id.btn_edit).performClick();
		ModifyLink edit = AppHost.opened(my, ModifyLink.class);
		AppHost.click(edit, R.id.custom_btn_send);
		assertEquals(edit.getString(R.string.ErrorSaving), ShadowToast.getTextOfLatestToast());
		// A failed save keeps the editor open for another try.
		assertFalse(edit.isFinishing());
	}

	@Test
	public void editedLinkAndPoiShowAfterReload() throws Exception {
		MainScreen main = startAsUser();
		link("Старо " + System.nanoTime(), "тук");
		ownPoi("Стар обект " + System.nanoTime());
		My my = myPlaces(main);
		row(my, 0, 0).findViewById(R.id.btn_edit).performClick();
		ModifyLink editLink = AppHost.opened(my, ModifyLink.class);
		String linkName = "Ново " + System.nanoTime();
		((EditText) editLink.findViewById(R.id.et_header)).setText(linkName);
		AppHost.click(editLink, R.id.custom_btn_send);
		assertEquals(editLink.getString(R.string.Ready2), ShadowToast.getTextOfLatestToast());
		AppHost.returnTo(my, editLink);

		row(my, 1, 0).findViewById(R.id.btn_edit).performClick();
		SendPOI editPoi = AppHost.opened(my, SendPOI.class);
		String poiName = "Нов обект " + System.nanoTime();
		((EditText) editPoi.findViewById(R.id.et_name)).setText(poiName);
		AppHost.click(editPoi, R.id.custom_btn_send);
		// Sending the POI edit raises a dialog whose neutral button closes the editor.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHost.settle();
		assertTrue(editPoi.isFinishing());
		AppHost.returnTo(my, editPoi);
		my.finish();
		AppHost.returnTo(main, my);

		// Opening My again reloads both lists from the service, so the new names show that the
		// edits were stored.
		My again = myPlaces(main);
		assertEquals(linkName, ((TextView) row(again, 0, 0).findViewById(R.id.tv_header)).getText().toString());
		// The POI row's text starts with the name and may hold more after it, hence startsWith.
		assertTrue(((TextView) row(again, 1, 0).findViewById(R.id.text1)).getText().toString().startsWith(poiName));
	}

	@Test
	public void deletedLinkAndPoiAreGoneFromTheService() throws Exception {
		MainScreen main = startAsUser();
		link("Временно " + System.nanoTime(), "тук");
		ownPoi("Временен обект " + System.nanoTime());
		My my = myPlaces(main);
		row(my, 0, 0).findViewById(R.id.btn_delete).performClick();
		// Each delete asks for confirmation; the positive button deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		row(my, 1, 0).findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertTrue(myLinkHeaders().isEmpty());
		assertTrue(myPoiHeaders().isEmpty());
		assertEquals(0, my.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(0, my.getExpandableListAdapter().getChildrenCount(1));
		// without the service each change answers as failed
		AppHost.serviceDown();
		// With the service down, each call reports failure as false or -1 and does not throw.
		assertFalse(BGMapsApp.m_android_dataService.EditLink2(new K3_HyperLink(new K3_DPoint(23.3, 42.7), "m5k", "a", "b", "", "sofia", false)));
		assertFalse(BGMapsApp.m_android_dataService.DeleteLink(""));
		assertFalse(BGMapsApp.m_android_dataService.EditMyPOI(poi(1, "a")));
		assertEquals(-1, BGMapsApp.m_android_dataService.SendPOI(poi(-1, "a")));
	}
}
