package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Maps (not served here): a move of the camera to a point or to bounds. */
public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

	/** Bounds put the camera on their centre, at the largest zoom whose 256 px world tile still spans them. */
	CameraPosition apply(CameraPosition from) {
		if (bounds == null)
			return new CameraPosition(target, zoom);
		double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
				bounds.northeast.longitude - bounds.southwest.longitude);
		float fit = span <= 0 ? 21f : (float) Math.min(21, Math.floor(Math.log(360 / span) / Math.log(2)));
		return new CameraPosition(bounds.getCenter(), fit);
	}
}
