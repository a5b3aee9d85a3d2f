/*
 * Shows the message that a card request was sent, and its close button finishes this activity.
 */
package com.drarorio.android.cosmo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/** Tells the user that the card request was sent. */
public class AlertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);
		findViewById(R.id.activity_alert_btnClose).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
