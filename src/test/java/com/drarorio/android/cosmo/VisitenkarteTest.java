/*
 * Drives the business card of MainActivity under Robolectric. Contact entries start the dialer or
 * a mail chooser only once a handler for the intent is registered. The drawers appear only while
 * the card is expanded, and the terms and about pages load from the app's assets. The feedback
 * form marks each bad field red with an error toast. A valid form that fails to send stays filled,
 * and one that is sent clears and closes.
 */
package com.drarorio.android.cosmo;

import static com.drarorio.android.cosmo.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VisitenkarteTest {

	/**
	 * FORM and VALID run in parallel: VALID[i] goes into FORM[i], and every value in VALID passes
	 * the form's checks.
	 */
	private static final int[] FORM = { R.id.fragment_visitenkarte_feedback_edtForename,
			R.id.fragment_visitenkarte_feedback_edtLastName, R.id.fragment_visitenkarte_feedback_edtStreet,
			R.id.fragment_visitenkarte_feedback_edtZip, R.id.fragment_visitenkarte_feedback_edtPlace,
			R.id.fragment_visitenkarte_feedback_edtMail, R.id.fragment_visitenkarte_feedback_edtMessage };
	private static final String[] VALID = { "Carla", "Probe", "Testweg 3", "12345", "Ulm", "carla@example.org",
			"Sehr freundlich!" };

	private MainActivity activity;
	private View card;

	@BeforeClass
	public static void server() throws Exception {
		AppTestSupport.startServer();
	}

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		card = activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_card_visitenkarte_container).getView();
	}

	/**
	 * Registers a handler for exactly this action and data in Robolectric's package manager. The
	 * first clicks below show that the card starts an intent only when some activity resolves it.
	 */
	private void installHandler(String action, Uri data) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example.handler";
		info.activityInfo.name = "Handler";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action, data), info);
	}

	@Test
	public void contactsOpenTheDialerAndTheMailChooser() {
		card.findViewById(R.id.fragment_visitenkarte_central).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		installHandler(Intent.ACTION_DIAL, Uri.parse("tel:0000 000000"));
		card.findViewById(R.id.fragment_visitenkarte_central).performClick();
		assertEquals("tel:0000 000000", shadowOf(activity).getNextStartedActivity().getDataString());

		// Mail goes out as ACTION_SENDTO wrapped in a chooser, with subject "Feedback", so the
		// test reads the inner intent from EXTRA_INTENT.
		installHandler(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@example.org", null));
		card.findViewById(R.id.fragment__visitenkarte_mail).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@example.org", mail.getData().getSchemeSpecificPart());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// With no handler registered for it, the fax entry starts nothing.
		card.findViewById(R.id.fragment_visitenkarte_fax).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void drawersShowOnlyWhileTheCardIsExpanded() {
		int[] drawers = { R.id.fragment_visitenkarte_drawer_feedback, R.id.fragment_visitenkarte_drawer_nutzungsbedingung,
				R.id.fragment_visitenkarte_drawer_uebercosmo };
		for (int drawer : drawers)
			assertEquals(View.GONE, card.findViewById(drawer).getVisibility());
		// The click expands container 2 through MainActivity.expandView, which tells the card it
		// is expanded. onBackPressed collapses it again, and the drawers follow both times.
		activity.containerViews[2].performClick();
		for (int drawer : drawers)
			assertEquals(View.VISIBLE, card.findViewById(drawer).getVisibility());
		activity.onBackPressed();
		for (int drawer : drawers)
			assertEquals(View.GONE, card.findViewById(drawer).getVisibility());
	}

	@Test
	public void termsAndAboutLoadTheirPages() throws Exception {
		// Both pages are loaded without expanding the card. The terms WebView is reached through
		// its drawer.
		assertEquals("file:///android_asset/terms.html", shadowOf((WebView) card.findViewById(
				R.id.fragment_visitenkarte_drawer_nutzungsbedingung).findViewById(
				R.id.fragment_visitenkarte_nutzungsbedingung_webview)).getLastLoadedUrl());
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) card.findViewById(
				R.id.fragment_visitenkarte_uebercosmo_webview)).getLastLoadedUrl());
		// AssetManager.open throws an IOException when the file is missing, so this line fails the
		// test if about.html is not in the assets.
		activity.getAssets().open("about.html").close();
	}

	/**
	 * The card is expanded first because the drawers are gone while it is collapsed. The drawer's
	 * handle then opens the form.
	 */
	private View openFeedback() {
		activity.containerViews[2].performClick();
		View drawer = card.findViewById(R.id.fragment_visitenkarte_drawer_feedback);
		drawer.findViewById(R.id.fragment_visitenkarte_handle_feedback).performClick();
		assertEquals(View.VISIBLE, drawer.findViewById(R.id.fragment_visitenkarte_content_feedback).getVisibility());
		return drawer;
	}

	private static void fill(View form, String[] values) {
		for (int i = 0; i < FORM.length; i++)
			((EditText) form.findViewById(FORM[i])).setText(values[i]);
	}

	@Test
	public void feedbackFormChecksEachField() {
		View form = openFeedback();
		int red = activity.getResources().getColor(R.color.cosmo_red);
		// field index, bad value
		Object[][] cases = { { 0, "Al" }, { 1, "Po" }, { 2, "" }, { 3, "1234" }, { 3, "12a45" }, { 4, "Ab" },
				{ 4, "Bonn2" }, { 5, "" }, { 5, "carla.example.org" }, { 6, "" } };
		for (Object[] bad : cases) {
			String[] values = VALID.clone();
			values[(Integer) bad[0]] = (String) bad[1];
			fill(form, values);
			// The toasts are reset so that the toast checked is the one from this case's click.
			ShadowToast.reset();
			form.findViewById(R.id.fragment_visitenkarte_feedback_btnSend).performClick();
			assertEquals(bad[0] + ":" + bad[1], red, ((EditText) form.findViewById(FORM[(Integer) bad[0]])).getCurrentTextColor());
			assertEquals(activity.getString(R.string.formular_error), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void validFeedbackIsSent() throws Exception {
		final View form = openFeedback();
		String[] values = VALID.clone();
		// An empty zip code and place are accepted, while "1234" and "Ab" above are not. These
		// fields are optional but checked when filled.
		values[3] = "";
		values[4] = "";
		fill(form, values);
		View send = form.findViewById(R.id.fragment_visitenkarte_feedback_btnSend);
		// with no server, the feedback fails and stays in the form for another try
		AppTestSupport.sendWithoutServer(send);
		assertTrue(send.isEnabled());
		assertEquals(VALID[6], ((EditText) form.findViewById(R.id.fragment_visitenkarte_feedback_edtMessage)).getText().toString());

		send.performClick();
		await(() -> "Versand erfolgreich".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, form.findViewById(R.id.fragment_visitenkarte_content_feedback).getVisibility());
		assertEquals("", ((EditText) form.findViewById(R.id.fragment_visitenkarte_feedback_edtMessage)).getText().toString());
	}
}
