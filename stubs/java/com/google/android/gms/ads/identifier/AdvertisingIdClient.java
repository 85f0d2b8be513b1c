/*
 * Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient of Google Play services,
 * which Maven Central does not serve. It answers as on a device without Play services: there is
 * no advertising id to be had.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

	/** Connection result code for "Play services are missing on this device". */
	private static final int SERVICE_MISSING = 1;

	/**
	 * The advertising id and the user's choice about ad tracking.
	 */
	public static final class Info {
		private String mId;
		private boolean mLimitAdTrackingEnabled;

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTrackingEnabled;
		}
	}

	/**
	 * This machine has no Play services, so this always throws GooglePlayServicesNotAvailableException.
	 */
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
	}
}
