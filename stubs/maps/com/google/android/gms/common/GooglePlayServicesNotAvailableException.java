package com.google.android.gms.common;

/** Stand-in for Google Play services (not served here): thrown when the maps service is missing. */
public class GooglePlayServicesNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;
}
