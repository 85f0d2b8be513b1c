/*
 * Stand-in for android.support.v4.app.FragmentTransaction of the Android support library
 * (support-v4), which is served only as an AAR. It hands each call on to the platform's
 * android.app.FragmentTransaction.
 */
package android.support.v4.app;

public class FragmentTransaction {

	/** The platform transaction every call goes to */
	private final android.app.FragmentTransaction mTransaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		mTransaction = transaction;
	}

	/**
	 * Replaces the fragments in the container with the given one, under the given tag.
	 */
	public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
		mTransaction.replace(containerViewId, fragment, tag);
		return this;
	}

	/**
	 * Schedules the transaction on the main thread, as the platform does.
	 *
	 * @return the back stack entry id, or a negative number when not added to the back stack
	 */
	public int commit() {
		return mTransaction.commit();
	}
}
