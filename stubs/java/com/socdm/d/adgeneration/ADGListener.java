/*
 * Stand-in for com.socdm.d.adgeneration.ADGListener, the banner listener of the ad SDK, whose
 * library Maven Central does not serve. The callbacks do nothing until a subclass overrides them.
 */
package com.socdm.d.adgeneration;

public class ADGListener {

	/** An ad was received and is shown. */
	public void onReceiveAd() {
	}

	/** No ad could be received. */
	public void onFailedToReceiveAd() {
	}

	/** The ad's internal browser was opened. */
	public void onInternalBrowserOpen() {
	}

	/** The ad's internal browser was closed. */
	public void onInternalBrowserClose() {
	}

	/** The ad's video player started. */
	public void onVideoPlayerStart() {
	}

	/** The ad's video player ended. */
	public void onVideoPlayerEnd() {
	}
}
