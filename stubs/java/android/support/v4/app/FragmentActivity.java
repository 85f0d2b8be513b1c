/*
 * Stand-in for android.support.v4.app.FragmentActivity of the Android support library (support-v4),
 * which is served only as an AAR. It is a plain android.app.Activity whose support fragment manager
 * hands on to the platform's fragment manager. It sets no content and no window features, so
 * subclasses may still request window features after super.onCreate.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	/**
	 * @return the fragment manager of this activity (the platform's, wrapped)
	 */
	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}
}
