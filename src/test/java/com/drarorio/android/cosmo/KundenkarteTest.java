/*
 * Drives the customer-card column of MainActivity under Robolectric against the local test server.
 * It covers login with a right and a wrong password, the remember-me refill and cached barcode,
 * and the coin label on the bonus seek bar. It also covers logout, the card-request form's field
 * checks and sending, the terms drawer, and expanding the card by touch. Results from background
 * loaders are waited for with AppTestSupport.await, which idles the main looper until a condition
 * holds or ten seconds pass. State is shared through the default SharedPreferences, which both
 * login and the loggedIn helper write.
 */
package com.drarorio.android.cosmo;

import static com.drarorio.android.cosmo.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class KundenkarteTest {

	/**
	 * Typed into the login form, then expected back in the personal data drawer and in the
	 * remember-me refill.
	 */
	private static final String MAIL = "anna.beispiel@example.org";

	@BeforeClass
	public static void server() throws Exception {
		// startServer ignores a bind failure, so a server already started by another test class is
		// reused.
		AppTestSupport.startServer();
	}

	/** The image loader is a process-wide singleton: each test starts it anew with its own context. */
	@Before
	public void releaseImageLoader() {
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
	}

	private static MainActivity start() {
		// setup runs the activity through create, start and resume, so the fragments committed in
		// onCreate are attached and their views exist.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Fragment card(MainActivity activity) {
		// The fragment in the first container is replaced when the login state changes, so it is
		// looked up anew on each call.
		return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_card_kundenkarte_container);
	}

	private static SharedPreferences prefs(MainActivity activity) {
		// The same preferences MainActivity reads the loggedIn flag from.
		return PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
	}

	private static void login(final MainActivity activity, String password, boolean remember) throws Exception {
		// Expects the login card to be showing.
		View card = card(activity).getView();
		((EditText) card.findViewById(R.id.fragment_kundenkarte_login_edtmail)).setText(MAIL);
		((EditText) card.findViewById(R.id.fragment_kundenkarte_login_edtpasswort)).setText(password);
		((CheckBox) card.findViewById(R.id.fragment_kundenkarte_login_chklogin)).setChecked(remember);
		card.findViewById(R.id.fragment_kundenkarte_login_btnlogin).performClick();
		// Both outcomes must write the loggedIn key; the wrong-password test relies on it being
		// false, and without it this wait fails.
		await(() -> prefs(activity).contains("loggedIn"));
		// After a successful login the card fragment is replaced, and its view exists only once
		// that transaction has run on the main looper.
		await(() -> card(activity).getView() != null);
	}

	@Test
	public void loginShowsTheCustomerCard() throws Exception {
		final MainActivity activity = start();
		login(activity, "geheim123", false);

		assertTrue(prefs(activity).getBoolean("loggedIn", false));
		assertEquals("Anna", prefs(activity).getString("user_firstname", null));
		assertTrue(card(activity) instanceof FragmentKundenkarte);
		final View card = card(activity).getView();
		// These texts and the barcode number come from the test server's login reply.
		assertEquals("Noch 120 Tage gültig", text(card, R.id.fragment_kundenkarte_txtDaysLeft));
		assertEquals("Noch 19.50 Coins bis zum nächsten Level", text(card, R.id.fragment_kundenkarte_txtNextLevel));
		assertEquals(R.drawable.icon_bronce_active, shadowOf(((android.widget.ImageView) card
				.findViewById(R.id.fragment_kundenkarte_icon_bronce)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.icon_silver, shadowOf(((android.widget.ImageView) card
				.findViewById(R.id.fragment_kundenkarte_icon_silver)).getDrawable()).getCreatedFromResId());
		// The barcode image loads in the background, so its visibility is awaited rather than
		// asserted at once.
		await(() -> card.findViewById(R.id.fragment_kundenkarte_imgbarcode).getVisibility() == View.VISIBLE);
		assertEquals("10234567", text(card, R.id.fragment_kundenkarte_txtbarcode));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_logout).getVisibility());

		View drawer = card.findViewById(R.id.drawer);
		// The personal data drawer stays hidden until expandView calls notifyExpand with true for
		// the first container, which reaches FragmentKundenkarte.expandNotify.
		assertEquals(View.GONE, drawer.getVisibility());
		activity.expandView(activity.containerViews[0]);
		assertEquals(View.VISIBLE, drawer.getVisibility());
		// The handle opens the drawer on a single tap, since the drawer's tap flags default to
		// true.
		drawer.findViewById(R.id.handle).performClick();
		assertEquals(View.VISIBLE, drawer.findViewById(R.id.content).getVisibility());
		assertEquals("Anna Beispiel", text(drawer, R.id.fragment_kundenkarte_personliche_daten_txt_name));
		assertEquals("00001 Musterstadt", text(drawer, R.id.fragment_kundenkarte_personliche_daten_txt_ort));
		assertEquals(MAIL, text(drawer, R.id.fragment_kundenkarte_personliche_daten_txt_mail));
	}

	@Test
	public void wrongPasswordKeepsTheLoginCard() throws Exception {
		MainActivity activity = start();
		login(activity, "falsch", false);

		assertFalse(prefs(activity).getBoolean("loggedIn", true));
		assertTrue(card(activity) instanceof FragmentKundenkarteLogin);
		assertEquals(View.GONE, activity.findViewById(R.id.activity_main_logout).getVisibility());
	}

	@Test
	public void rememberMeRefillsTheLoginAndShowsTheCachedBarcode() throws Exception {
		MainActivity activity = start();
		login(activity, "geheim123", true);
		// The barcode URL saved at login is the disc cache key. Waiting for the cached file lets
		// the next activity show the barcode from the cache.
		final String barcodeUrl = prefs(activity).getString("user_barcodeURL", "");
		await(() -> ImageLoader.getInstance().getDiscCache().get(barcodeUrl).exists());
		// Logout clears only the loggedIn flag here; with remember-me checked, the stored login
		// stays for the refill.
		activity.findViewById(R.id.activity_main_logout).performClick();

		// A new activity reads loggedIn as false, so it shows the login card, filled from the
		// remembered values.
		MainActivity next = start();
		View card = card(next).getView();
		assertEquals(MAIL, text(card, R.id.fragment_kundenkarte_login_edtmail));
		assertEquals("geheim123", text(card, R.id.fragment_kundenkarte_login_edtpasswort));
		assertEquals(View.VISIBLE, card.findViewById(R.id.fragment_kundenkarte_login_imgbarcode).getVisibility());
		assertEquals("10234567", text(card, R.id.fragment_kundenkarte_login_txtbarcode));

		((CheckBox) card.findViewById(R.id.fragment_kundenkarte_login_chklogin)).setChecked(false);
		// Unchecking remember-me removes the stored user and e-mail entries at once, without a new
		// login.
		assertEquals("", prefs(next).getString("user", ""));
		assertNull(prefs(next).getString("user_email", null));
	}

	private static ActivityController<MainActivity> loggedIn(String coins) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Written before setup, so onCreate's setLoggedIn reads true and shows the customer card
		// with no server login; user_coins sets the bonus value.
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("loggedIn", true)
				.putString("user_coins", coins).commit();
		return controller;
	}

	@Test
	public void draggingTheThumbShowsTheCoinsWithCents() {
		ActivityController<MainActivity> controller = loggedIn("5");
		// The thumb's label is drawn into a bitmap: keep the label views as the inflater makes them.
		final List<TextView> labels = new ArrayList<TextView>();
		// The factory must be installed before setup inflates the layouts, or the label views
		// would not be caught.
		controller.get().getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				return onCreateView(name, context, attrs);
			}

			public View onCreateView(String name, Context context, AttributeSet attrs) {
				// Returning null lets the inflater create every other view the usual way.
				if (!name.equals("TextView"))
					return null;
				TextView view = new TextView(context, attrs);
				if (view.getId() == R.id.thumb_txtCoins)
					labels.add(view);
				return view;
			}
		});
		// The setup call inflates the card here, after the factory is in place.
		SeekBar thumb = (SeekBar) card(controller.setup().get()).getView()
				.findViewById(R.id.fragment_kundenkarte_sbBonus_thumb);
		// the call that a drag of the thumb makes
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, thumb, "setProgressInternal",
				ClassParameter.from(int.class, 1234), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
		// The label inflated last is the one drawn for this progress change.
		assertEquals("12.34", labels.get(labels.size() - 1).getText().toString());
	}

	@Test
	public void logoutBringsBackTheLoginCard() {
		MainActivity activity = loggedIn("80").setup().get();
		assertTrue(card(activity) instanceof FragmentKundenkarte);

		activity.findViewById(R.id.activity_main_logout).performClick();
		// Logout commits its fragment replacement asynchronously; running the pending transactions
		// makes it visible to findFragmentById.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(card(activity) instanceof FragmentKundenkarteLogin);
		// A freshly started activity reads the false flag from preferences and shows the login
		// card too.
		assertTrue(card(start()) instanceof FragmentKundenkarteLogin);
	}

	/**
	 * FORM and VALID are parallel: VALID[i] passes the check for the field FORM[i].
	 */
	private static final int[] FORM = { R.id.fragment_kundenkarte_karteanfordern_edtForename,
			R.id.fragment_kundenkarte_karteanfordern_edtLastName, R.id.fragment_kundenkarte_karteanfordern_edtStreet,
			R.id.fragment_kundenkarte_karteanfordern_edtZip, R.id.fragment_kundenkarte_karteanfordern_edtPlace,
			R.id.fragment_kundenkarte_karteanfordern_edtMail, R.id.fragment_kundenkarte_karteanfordern_edtBirthday };
	private static final String[] VALID = { "Carla", "Probe", "Testweg 3", "12345", "Ulm", "carla@example.org",
			"01.02.1990" };

	private static View openCardRequest(MainActivity activity) {
		View card = card(activity).getView();
		card.findViewById(R.id.fragment_kundenkarte_login_btncardrequest).performClick();
		View drawer = card.findViewById(R.id.fragment_kundenkarte_drawer_karteanfordern);
		assertEquals(View.VISIBLE, drawer.getVisibility());
		assertEquals(View.VISIBLE, drawer.findViewById(R.id.fragment_kundenkarte_content_karteanfordern).getVisibility());
		return drawer;
	}

	private static void fill(View form, String[] values, boolean termsAccepted) {
		for (int i = 0; i < FORM.length; i++)
			((EditText) form.findViewById(FORM[i])).setText(values[i]);
		((CheckBox) form.findViewById(R.id.fragment_kundenkarte_karteanfordern_cbAGB)).setChecked(termsAccepted);
	}

	@Test
	public void cardRequestChecksEachFieldBeforeSending() {
		MainActivity activity = start();
		View form = openCardRequest(activity);
		int red = activity.getResources().getColor(R.color.cosmo_red);
		// field index, bad value: short forename, wrong zip, place with digits, bad e-mail, no birthday
		Object[][] cases = { { 0, "Al" }, { 3, "1234" }, { 3, "12a45" }, { 4, "Bonn2" }, { 4, "Ab" },
				{ 5, "carla@example" }, { 6, "" } };
		for (Object[] bad : cases) {
			// Each case starts from a copy of the valid values with one field changed, so the
			// field that turns red can only be that one.
			String[] values = VALID.clone();
			values[(Integer) bad[0]] = (String) bad[1];
			fill(form, values, true);
			// Clears earlier toasts, so the assertion sees only the toast from this click.
			ShadowToast.reset();
			form.findViewById(R.id.fragment_kundenkarte_karteanfordern_btnSend).performClick();
			// The bad value is the assertion message, so a failure names its case.
			assertEquals(bad[1].toString(), red, ((EditText) form.findViewById(FORM[(Integer) bad[0]])).getCurrentTextColor());
			assertEquals(activity.getString(R.string.formular_error), ShadowToast.getTextOfLatestToast());
		}
		// All fields are valid but the terms box is unchecked; it alone turns red, and no
		// confirmation activity starts.
		fill(form, VALID, false);
		form.findViewById(R.id.fragment_kundenkarte_karteanfordern_btnSend).performClick();
		assertEquals(red, ((CheckBox) form.findViewById(R.id.fragment_kundenkarte_karteanfordern_cbAGB)).getCurrentTextColor());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void validCardRequestIsSentAndConfirmed() throws Exception {
		final MainActivity activity = start();
		View form = openCardRequest(activity);
		fill(form, VALID, true);
		View send = form.findViewById(R.id.fragment_kundenkarte_karteanfordern_btnSend);
		// with no server, the request fails
		AppTestSupport.sendWithoutServer(send);
		// A failed send starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The server is running again, so the same click now succeeds.
		send.performClick();
		final Intent[] started = new Intent[1];
		// A one-element array holds the result, because the lambda can only capture an effectively
		// final variable.
		await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(AlertActivity.class.getName(), started[0].getComponent().getClassName());
		// A successful send hides the form.
		assertEquals(View.INVISIBLE, form.getVisibility());

		// Builds the confirmation screen from the very intent the card started.
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, started[0]).setup().get();
		assertEquals(activity.getString(R.string.registration_alert), text(alert.getWindow().getDecorView(),
				R.id.activity_alert_txtMessage));
		alert.findViewById(R.id.activity_alert_btnClose).performClick();
		assertTrue(alert.isFinishing());
	}

	@Test
	public void termsButtonsOpenTheTermsDrawer() throws Exception {
		MainActivity activity = start();
		View card = card(activity).getView();
		View drawer = card.findViewById(R.id.fragment_kundenkarte_drawer_nutzungsbedingung);
		// The terms drawer starts invisible until a terms button shows it.
		assertEquals(View.INVISIBLE, drawer.getVisibility());
		card.findViewById(R.id.fragment_kundenkarte_login_btndisclaimer).performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		WebView web = (WebView) drawer.findViewById(R.id.fragment_visitenkarte_nutzungsbedingung_webview);
		assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset fails if the file the WebView points to is absent from the assets.
		activity.getAssets().open("terms.html").close();

		drawer.findViewById(R.id.fragment_kundenkarte_handle_nutzungsbedingung).performClick();
		// The card-request cancel button then shows the terms drawer again.
		assertEquals(View.INVISIBLE, drawer.getVisibility());
		openCardRequest(activity).findViewById(R.id.fragment_kundenkarte_karteanfordern_btnCancel).performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());
	}

	@Test
	public void touchingTheLoginTitleExpandsTheCard() {
		MainActivity activity = start();
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN inside the login scroll view is enough to expand the card; no
		// ACTION_UP follows.
		card(activity).getView().findViewById(R.id.fragment_kundenkarte_login_scroll)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, activity.containerViews[0].getVisibility());
		assertEquals(View.GONE, activity.containerViews[1].getVisibility());
		assertEquals(View.GONE, activity.containerViews[2].getVisibility());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
