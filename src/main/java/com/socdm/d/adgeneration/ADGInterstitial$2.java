package com.socdm.d.adgeneration;

import android.graphics.Point;

/**
 * This is the deferred check posted by showADGInterstitial(false). It shows the window once it is
 * ready, otherwise it reschedules.
 */
class ADGInterstitial$2 implements Runnable {
	private ADGInterstitial owner;

	ADGInterstitial$2(ADGInterstitial i){
		owner = i;
	}
	 @Override
	 public void run() {
         if (owner.windowReady) {
             Point size = ADGUtils.Displays.getClientSize(owner.context);
             Point origin = ADGUtils.Displays.getClientOrigin(owner.context);
             owner.window.setFocusable(true);
             owner.window.update(origin.x, origin.y, size.x + 20, size.y);
             owner.showRetries = 0;
         }else {
             if (owner.showRetries < 5) {
                 owner.showRetries += 1;
                 // There are at most five checks: the first after 5 ms, then four at 1000 ms
                 // intervals. After the fifth, showADGInterstitial returns false and resets the
                 // count.
                 owner.retryDelay = 1000;
                 owner.showADGInterstitial(false);
             }
         }
     }
}
