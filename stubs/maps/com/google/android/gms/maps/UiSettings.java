package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps (not served here): the map's controls. Nothing is drawn, so only the
 * my-location button's state is kept.
 */
public final class UiSettings {

	private boolean myLocationButtonEnabled = true;

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
