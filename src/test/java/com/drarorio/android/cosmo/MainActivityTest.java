/*
 * Checks MainActivity's card column without a server. After setup, the three containers hold the
 * login card, the locations and the business card, in that order. A tap on the third container
 * leaves only it visible and shows the back arrow. The back arrow makes all three visible again
 * and hides itself.
 */
package com.drarorio.android.cosmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void cardsHoldTheirFragmentsAndExpandOneAtATime() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		assertTrue(fm.findFragmentById(R.id.activity_main_card_kundenkarte_container) instanceof FragmentKundenkarteLogin);
		assertTrue(fm.findFragmentById(R.id.activity_main_card_standorte_container) instanceof FragmentStandorte);
		assertTrue(fm.findFragmentById(R.id.activity_main_card_visitenkarte_container) instanceof FragmentVisitenkarte);
		View backArrow = activity.findViewById(R.id.activity_main_backarrow);
		assertEquals(View.GONE, backArrow.getVisibility());

		// performClick runs the container's listener, which expands the card because no card is
		// expanded yet.
		activity.containerViews[2].performClick();
		assertEquals(View.GONE, activity.containerViews[0].getVisibility());
		assertEquals(View.GONE, activity.containerViews[1].getVisibility());
		assertEquals(View.VISIBLE, activity.containerViews[2].getVisibility());
		assertEquals(View.VISIBLE, backArrow.getVisibility());

		// The back arrow calls collapseViews, which resets every container and hides the arrow.
		backArrow.performClick();
		for (View card : activity.containerViews)
			assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals(View.GONE, backArrow.getVisibility());
	}
}
