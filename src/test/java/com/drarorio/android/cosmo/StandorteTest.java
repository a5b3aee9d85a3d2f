/*
 * Drives the locations card of MainActivity under Robolectric against the local test server. Each
 * test builds a fresh activity, takes the card's view and the GoogleMap of its map fragment, then
 * triggers searches, the scissor filter, location fixes and taps on list rows and markers. It
 * checks the markers, list rows and detail views that result. Replies arrive in the background, so
 * each check that follows a load first runs AppTestSupport.await, which idles the main looper
 * until a condition holds or ten seconds pass.
 */
package com.drarorio.android.cosmo;

import static com.drarorio.android.cosmo.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StandorteTest {

	private MainActivity activity;
	private View card;
	private GoogleMap map;

	/**
	 * startServer swallows the BindException of a second start, so this class and VisitenkarteTest
	 * can each call it and share whichever server came up first.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppTestSupport.startServer();
	}

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so the fragments
		// MainActivity commits in onCreate are in place when they are looked up below.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		card = activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_card_standorte_container).getView();
		// The map is read once per test, so this reference stays usable even after a test clears
		// the fragment's mMap field.
		map = ((FragmentStandorte.MySupportMapFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_standorte_map_parent)).getMap();
	}

	/**
	 * Titles come back in the order the markers were added, so list equality also checks the order
	 * of the server's reply.
	 */
	private List<String> markerTitles() {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		return titles;
	}

	/**
	 * Opens the search bar, types the word and sends it. The bar must close at once on send.
	 * map.clear() drops markers from any earlier load, so only this search's markers are counted
	 * afterwards. The wait then lets the reply reach the list.
	 */
	private void search(String word) throws Exception {
		card.findViewById(R.id.fragment_standorte_searchIcon).performClick();
		assertEquals(View.VISIBLE, card.findViewById(R.id.fragment_standorte_search).getVisibility());
		map.clear();
		((EditText) card.findViewById(R.id.fragment_standorte_search_edit)).setText(word);
		card.findViewById(R.id.fragment_standorte_search_button).performClick();
		assertEquals(View.GONE, card.findViewById(R.id.fragment_standorte_search).getVisibility());
		await(() -> ((ListView) card.findViewById(R.id.fragment_standorte_list_parent)).getAdapter() != null);
	}

	/**
	 * Builds the row straight from the adapter with no recycled view, so it works whether or not
	 * the list is shown or laid out.
	 */
	private View row(int position) {
		ListView list = (ListView) card.findViewById(R.id.fragment_standorte_list_parent);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void searchShowsMarkersAndList() throws Exception {
		search("bonn");
		assertEquals(List.of("Salon Am Markt"), markerTitles());
		assertEquals(50.7353, map.getCameraPosition().target.latitude, 1e-6);

		card.findViewById(R.id.fragment_standorte_listIcon).performClick();
		assertEquals(View.VISIBLE, card.findViewById(R.id.fragment_standorte_list_parent).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.fragment_standorte_list_empty).getVisibility());
		View row = row(0);
		assertEquals("Salon Am Markt", text(row, R.id.fragment_standorte_item_title));
		assertEquals("Am Markt 3", text(row, R.id.fragment_standorte_item_street));
		assertEquals("53111 Bonn", text(row, R.id.fragment_standorte_item_place));
	}

	@Test
	public void searchWithoutAMapStillFillsTheList() throws Exception {
		((FragmentStandorte.MySupportMapFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_standorte_map_parent)).mMap = null;
		search("bonn");
		assertTrue(map.getMarkers().isEmpty());
		assertEquals("Salon Am Markt", text(row(0), R.id.fragment_standorte_item_title));
	}

	@Test
	public void searchWithoutMatchShowsTheEmptyHint() throws Exception {
		// A word that matches no shop leaves the map empty, and the list shows its empty hint in
		// place of rows.
		search("Atlantis");
		assertTrue(markerTitles().isEmpty());
		card.findViewById(R.id.fragment_standorte_listIcon).performClick();
		assertEquals(View.VISIBLE, card.findViewById(R.id.fragment_standorte_list_empty).getVisibility());
	}

	@Test
	public void scissorFilterLoadsOnlyShopsWithService() throws Exception {
		// The first click loads only shops with the scissor service, so three markers are
		// expected. The second click turns the filter off again and all six come back. The waits
		// use these counts, 3 and then 6, as the sign that the new reply has replaced the markers.
		// The view's tag records the filter state.
		final View scissor = card.findViewById(R.id.fragment_standorte_scissorIcon);
		scissor.performClick();
		await(() -> map.getMarkers().size() == 3);
		assertEquals(List.of("Salon Am Markt", "Schnittpunkt Zeil", "Haarzeit Elbe"), markerTitles());
		assertEquals("active", scissor.getTag());

		scissor.performClick();
		await(() -> map.getMarkers().size() == 6);
		assertEquals("inactive", scissor.getTag());
	}

	@Test
	public void myLocationLoadsTheNearestShopsFirst() throws Exception {
		// With both providers off, a click on the location icon turns my-location on and asks to
		// enable the location service.
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		View icon = card.findViewById(R.id.fragment_standorte_locationIcon);
		icon.performClick();
		assertTrue(map.isMyLocationEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Standortservice aktivieren?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button click is delivered through the main looper, so the looper is idled
		// before the settings intent is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

		// The map registered its listener for every provider the manager lists, so after GPS is
		// switched on, a simulated fix reaches the card. The card reloads nearest first and
		// appends the distance to the place line, here 0.2 km to the first shop.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(fix(50.94, 6.96));
		await(() -> ((ListView) card.findViewById(R.id.fragment_standorte_list_parent)).getAdapter() != null);
		assertEquals("Haarwerk Domplatte", markerTitles().get(0));
		assertEquals("50667 Köln (0.2 km)", text(row(0), R.id.fragment_standorte_item_place));
		assertEquals("Salon Am Markt", markerTitles().get(1));

		// The first fix is about 65 m from the earlier one, and the second is far away. The
		// markers checked are those of the far fix, led by the shop nearest to it.
		map.clear();
		shadowOf(locations).simulateLocation(fix(50.9405, 6.9595));
		shadowOf(locations).simulateLocation(fix(51.05, 13.74));
		await(() -> !map.getMarkers().isEmpty());
		assertEquals("Haarzeit Elbe", markerTitles().get(0));

		// A second click turns my-location off, and the map then removes its location updates.
		icon.performClick();
		assertFalse(map.isMyLocationEnabled());
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/**
	 * A list row and an info-window tap both open the same detail view. The navigation URI joins
	 * street and city with '+' and leaves out the zip code. The description is checked in the HTML
	 * passed to loadDataWithBaseURL.
	 */
	@Test
	public void shopDetailFromListAndMarker() throws Exception {
		search("markt");
		card.findViewById(R.id.fragment_standorte_listIcon).performClick();
		final View detail = card.findViewById(R.id.fragment_standorte_detail_parent);
		ListView list = (ListView) card.findViewById(R.id.fragment_standorte_list_parent);
		list.performItemClick(row(0), 0, 0);
		await(() -> detail.getVisibility() == View.VISIBLE);
		assertEquals("Salon Am Markt", text(detail, R.id.fragment_standorte_detail_title));
		assertEquals("Friseur und Kosmetik", text(detail, R.id.fragment_standorte_detail_subline));
		assertEquals("Am Markt 3, 53111 Bonn", text(detail, R.id.fragment_standorte_detail_address));
		assertEquals("0000 100001", text(detail, R.id.fragment_standorte_detail_phone));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.fragment_standorte_detail_description))
				.getLastLoadDataWithBaseURL().data.contains("Mo-Fr 9-18 Uhr"));

		detail.findViewById(R.id.fragment_standorte_detail_navigateTo).performClick();
		assertEquals("google.navigation:q=Am+Markt+3+Bonn", shadowOf(activity).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.fragment_standorte_detail_callShop).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0000 100001", dial.getDataString());

		// Show-on-map hides the detail view and the list. It opens the info window of the shop's
		// marker and zooms to 15.
		detail.findViewById(R.id.fragment_standorte_detail_showMarker).performClick();
		assertEquals(View.GONE, detail.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		Marker marker = map.getMarkers().get(0);
		assertTrue(marker.isInfoWindowShown());
		assertEquals(15f, map.getCameraPosition().zoom, 0f);

		// performInfoWindowClick only reaches the listener because the info window opened just
		// above is still shown.
		map.performInfoWindowClick(marker);
		await(() -> detail.getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.fragment_standorte_detail_backArrow).performClick();
		assertEquals(View.GONE, detail.getVisibility());
	}

	@Test
	public void touchingTheTitleExpandsTheCard() {
		// A lone ACTION_DOWN on the title is enough to expand the card. The customer card
		// container then goes while the locations container stays.
		long now = SystemClock.uptimeMillis();
		card.findViewById(R.id.fragment_standorte_title_scroll)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.GONE, activity.containerViews[0].getVisibility());
		assertEquals(View.VISIBLE, activity.containerViews[1].getVisibility());
		assertNotNull(activity.findViewById(R.id.activity_main_backarrow));
	}
}
