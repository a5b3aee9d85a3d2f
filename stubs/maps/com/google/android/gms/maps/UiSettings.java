package com.google.android.gms.maps;

/** Stand-in for Google Maps (not served here): the map's controls. Nothing is drawn, so none is kept. */
public final class UiSettings {

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
