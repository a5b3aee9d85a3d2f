package com.google.android.gms.maps.model;

/** Stand-in for Google Maps (not served here): a marker icon. Nothing is drawn, so it holds nothing. */
public final class BitmapDescriptor {
}
