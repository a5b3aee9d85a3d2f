package com.google.android.gms.maps.model;

/** Stand-in for Google Maps (not served here): makes marker icons. */
public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
