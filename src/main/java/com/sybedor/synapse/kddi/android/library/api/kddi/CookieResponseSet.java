/*
 * Pairs the synapse_kddi_uuid cookie value with its expiry time.
 * ApiUtils.parseSynapseUuidFromResponse creates it with an empty uuid and expiry 0 and then fills
 * it in. The constructor is package-private, so only this package can create one.
 */
package com.sybedor.synapse.kddi.android.library.api.kddi;

public class CookieResponseSet {

    private String mSynapseUuid = "";
    private long mExpires;

    CookieResponseSet(String synapseUuid, long expires) {
        this.mSynapseUuid = synapseUuid;
        this.mExpires = expires;
    }

    public String getSynapseUuid() {
        return mSynapseUuid;
    }

    public long getExpires() {
        return mExpires;
    }

    public void setSynapseUuid(String mSynapseUuid) {
        this.mSynapseUuid = mSynapseUuid;
    }

    public void setExpires(long mExpires) {
        this.mExpires = mExpires;
    }
}
