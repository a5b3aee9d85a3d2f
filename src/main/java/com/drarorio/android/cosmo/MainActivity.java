package com.drarorio.android.cosmo;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * The main screen: the customer card, the locations and the business card, one below the other.
 * A tap on a card lets it alone fill the screen; the back arrow or the Back key shows all again.
 */
public class MainActivity extends FragmentActivity {

	/** The card containers: customer card, locations, business card. */
	public View[] containerViews;
	private View backArrow, logout;
	private View expandedView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		containerViews = new View[] {
				findViewById(R.id.activity_main_card_kundenkarte_container),
				findViewById(R.id.activity_main_card_standorte_container),
				findViewById(R.id.activity_main_card_visitenkarte_container) };
		backArrow = findViewById(R.id.activity_main_backarrow);
		logout = findViewById(R.id.activity_main_logout);

		for (View container : containerViews) {
			container.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (expandedView == null)
						expandView(v);
				}
			});
		}
		backArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				collapseViews();
			}
		});
		logout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
						.putBoolean("loggedIn", false).commit();
				setLoggedIn(false);
			}
		});

		setLoggedIn(PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getBoolean("loggedIn", false));
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_main_card_standorte_container, new FragmentStandorte())
				.replace(R.id.activity_main_card_visitenkarte_container, new FragmentVisitenkarte())
				.commit();
	}

	/** Puts the customer card (logged in) or the login card into the first container. */
	public void setLoggedIn(boolean loggedIn) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_main_card_kundenkarte_container,
						loggedIn ? new FragmentKundenkarte() : new FragmentKundenkarteLogin())
				.commit();
		logout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		if (expandedView == containerViews[0]) {
			getSupportFragmentManager().executePendingTransactions();
			notifyExpand(0, true);
		}
	}

	/** Lets the given card alone fill the screen. */
	public void expandView(View view) {
		expandedView = view;
		for (int i = 0; i < containerViews.length; i++) {
			containerViews[i].setVisibility(containerViews[i] == view ? View.VISIBLE : View.GONE);
			notifyExpand(i, containerViews[i] == view);
		}
		backArrow.setVisibility(View.VISIBLE);
	}

	private void collapseViews() {
		expandedView = null;
		for (int i = 0; i < containerViews.length; i++) {
			containerViews[i].setVisibility(View.VISIBLE);
			notifyExpand(i, false);
		}
		backArrow.setVisibility(View.GONE);
	}

	private void notifyExpand(int index, boolean expand) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(containerViews[index].getId());
		if (fragment instanceof FragmentKundenkarte)
			((FragmentKundenkarte) fragment).expandNotify(expand);
		else if (fragment instanceof FragmentVisitenkarte)
			((FragmentVisitenkarte) fragment).expandNotify(expand);
	}

	@Override
	public void onBackPressed() {
		if (expandedView != null)
			collapseViews();
		else
			super.onBackPressed();
	}
}
