/*
 * Stand-in for android.support.v4.app.FragmentManager of the Android support library (support-v4),
 * which is served only as an AAR. It hands each call on to the platform's android.app.FragmentManager.
 */
package android.support.v4.app;

public class FragmentManager {

	/** The platform fragment manager every call goes to */
	private final android.app.FragmentManager mManager;

	FragmentManager(android.app.FragmentManager manager) {
		mManager = manager;
	}

	/**
	 * @param tag the tag given when the fragment was added
	 * @return the support fragment with that tag, or null when there is none
	 */
	public Fragment findFragmentByTag(String tag) {
		android.app.Fragment fragment = mManager.findFragmentByTag(tag);
		return (fragment instanceof Fragment) ? (Fragment) fragment : null;
	}

	/**
	 * @return a new transaction on the platform's fragment manager
	 */
	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(mManager.beginTransaction());
	}
}
