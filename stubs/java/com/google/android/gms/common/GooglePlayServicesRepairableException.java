/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException of Google Play
 * services, which Maven Central does not serve. Thrown when Play services are on the device but
 * must be updated or enabled; a device without Play services never gives it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	private static final long serialVersionUID = 1L;
}
