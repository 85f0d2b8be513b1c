/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException of Google Play
 * services, which Maven Central does not serve. Thrown when Play services are not on the device.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param errorCode the reason Play services cannot be used (a connection result code)
	 */
	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available: " + errorCode);
	}
}
