/*
 * Declares the reads, writes and clears for stored user, session and device values, and leaves the
 * storage to implementations. Four of its members take an explicit millisecond timestamp. The
 * nested DefaultImpls class adds static helpers that let a caller leave that timestamp out: when a
 * bit in a mask is set, the helper fills it from the current clock, and otherwise it passes the
 * caller's value through.
 */
package app.data;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The interface User prefs. */
public interface UserPrefs {

  public abstract void clearAllPreferences();

  public abstract void clearAuth();

  public abstract void clearBadge();

  public abstract void clearCarrier();

  public abstract void clearLoginState();

  public abstract void clearRecentSearches();

  public abstract void clearSession();

  public abstract void clearTempData();

  /**
   * The timestamp is in epoch milliseconds when it comes from getAffId$default, which supplies new
   * Date().getTime() if the caller leaves it out.
   */
  public abstract String getAffId(long timestamp);

  public abstract String getAuthToken();

  public abstract int getBadgeCount();

  public abstract String getCarrierId();

  public abstract String getDeviceId();

  public abstract LocalDateTime getExpireTime();

  public abstract Calendar getInstallCalendar();

  public abstract Long getInstallTime();

  public abstract String getLocale();

  public abstract LocalDateTime getLastLoginTime();

  public abstract Long getLastShownTime();

  public abstract Long getLastSyncMillis();

  public abstract int getLaunchCount();

  public abstract List<String> getRecentSearches();

  public abstract String getReferrer();

  public abstract String getRegion();

  public abstract Integer getSelectedYear();

  public abstract String getSessionToken();

  public abstract Long getSessionStartMillis();

  public abstract String getSpeId(long timestamp);

  public abstract String getUserId();

  public abstract boolean hasAcceptedTerms();

  public abstract boolean isFirstLaunch();

  public abstract boolean isLoggedIn();

  public abstract boolean isNotificationEnabled();

  public abstract boolean isPremium();

  public abstract boolean isTutorialShown();

  public abstract boolean isVerified();

  public abstract void resetOnboarding();

  /**
   * Paired with getAffId. Through setAffId$default the timestamp is the second argument, so its
   * default is keyed to mask bit 2 rather than bit 1.
   */
  public abstract void setAffId(String value, long timestamp);

  public abstract void setAuthTokenValue(String value);

  public abstract void setBadgeCount(int count);

  public abstract void setCarrierId(String value);

  public abstract void setDeviceId(String value);

  public abstract void setEmail(String value);

  public abstract void setExpireTime(LocalDateTime dateTime);

  public abstract void setInstallTime(long time);

  public abstract void setLastLoginTime(LocalDateTime dateTime);

  public abstract void setLastShownTime(long time);

  public abstract void setLastSyncTime(long time);

  public abstract void setLaunchCount(int count);

  public abstract void setNotificationEnabled(boolean value);

  public abstract void setPreferenceFlag(String key, boolean value);

  public abstract void setReferrer(String value);

  public abstract void setRetryCount(int count);

  public abstract void setSelectedYear(Integer year);

  public abstract void setSessionStart(long time);

  public abstract void setSpeId(String value, long timestamp);

  public abstract void setUserName(String value);

  /** Default-argument helpers; the timestamp defaults to the current time when its mask bit is set. */
  final class DefaultImpls {
    /**
     * A non-null marker means a super call, which this helper rejects with
     * UnsupportedOperationException before it touches prefs. Mask bit 1 marks the timestamp as
     * omitted: mask 1 calls getAffId with the current time, and mask 0 passes timestamp through
     * unchanged.
     */
    public static String getAffId$default(UserPrefs prefs, long timestamp, int mask, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAffId");
      }
      return prefs.getAffId((mask & 1) != 0 ? new Date().getTime() : timestamp);
    }

    /**
     * Uses the same mask rule as getAffId$default, so with mask 1 the timestamp argument is
     * ignored and may hold any value, for example 0.
     */
    public static String getSpeId$default(UserPrefs prefs, long timestamp, int mask, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getSpeId");
      }
      return prefs.getSpeId((mask & 1) != 0 ? new Date().getTime() : timestamp);
    }

    /**
     * The value string counts as argument one and the timestamp as argument two, hence the test on
     * bit 2. Mask 2 or 3 stores with the current time, and mask 0 or 1 stores with the given
     * timestamp. The value is passed as given in every case.
     */
    public static void setAffId$default(UserPrefs prefs, String value, long timestamp, int mask, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setAffId");
      }
      prefs.setAffId(value, (mask & 2) != 0 ? new Date().getTime() : timestamp);
    }

    /**
     * Mirrors setAffId$default for setSpeId, and reads the clock at call time, so each call gets
     * its own timestamp.
     */
    public static void setSpeId$default(UserPrefs prefs, String value, long timestamp, int mask, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setSpeId");
      }
      prefs.setSpeId(value, (mask & 2) != 0 ? new Date().getTime() : timestamp);
    }
  }
}
