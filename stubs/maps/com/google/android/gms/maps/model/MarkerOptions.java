package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps (not served here): what a new marker shows and where. Nothing is
 * drawn, so only the title and the position are kept.
 */
public final class MarkerOptions {

	String title;
	LatLng position;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
