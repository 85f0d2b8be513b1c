/*
 * Stores an identifier taken from a cookie response, together with its expiry, in the
 * "synapse_preference" file. It hands the identifier back only while that expiry has not passed.
 */
package com.sybedor.synapse.kddi.android.library.preference;

import android.content.Context;

import com.sybedor.synapse.kddi.android.library.api.kddi.CookieResponseSet;
import com.sybedor.synapse.kddi.android.library.util.Logr;
import com.sybedor.synapse.kddi.android.library.util.StringUtils;

import java.util.Date;

public class SynapsePreferenceManager extends AbsSharedPreferenceManager {
    private static final String KEY_SYNAPSE_UUID = "synapse_uuid";
    private static final String KEY_SYNAPSE_UUID_EXPIRES = "synapse_uuid_expires";

    public SynapsePreferenceManager(Context context) {
        super(context, "synapse_preference");
    }

    public void saveSynapseUuid(CookieResponseSet cookieResponseSet) {
        // Both conditions must hold; otherwise the previous identifier and expiry stay as they
        // were.
        if(!StringUtils.isNullOrEmpty(cookieResponseSet.getSynapseUuid()) && cookieResponseSet.getExpires() > 0L) {
            this.saveString(KEY_SYNAPSE_UUID, cookieResponseSet.getSynapseUuid());
            this.saveLong(KEY_SYNAPSE_UUID_EXPIRES, cookieResponseSet.getExpires());
        }

    }

    public String getSynapseUuid() {
        String uuid = this.getString(KEY_SYNAPSE_UUID);
        long expires = this.getLong(KEY_SYNAPSE_UUID_EXPIRES, 0L);
        Date now = new Date();
        // Example: with expires 1000 and now 1001 the result is "", while now 1000 still returns
        // the stored value, because the test is strictly greater. With no saved expiry (0), any
        // positive current time gives "".
        if(now.getTime() > expires) {
            Logr.d("cookie expires", "now = " + now.getTime() + ", expires = " + expires);
            uuid = "";
        } else {
            Logr.d("valid cookie ", "now = " + now.getTime() + ", expires = " + expires);
        }

        return uuid;
    }

    public void deleteAll() {
        super.deleteAll();
    }
}
