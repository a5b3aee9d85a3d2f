package com.google.android.gms.maps.model;

/** Stand-in for Google Maps (not served here): a marker icon, kept as its drawable resource. */
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
