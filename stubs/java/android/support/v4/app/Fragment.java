/*
 * Stand-in for android.support.v4.app.Fragment of the Android support library (support-v4),
 * which is served only as an AAR. It is the platform's android.app.Fragment, so the platform's
 * fragment manager places it and drives its life cycle.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
