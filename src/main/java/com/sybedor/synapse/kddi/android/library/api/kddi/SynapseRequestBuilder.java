package com.sybedor.synapse.kddi.android.library.api.kddi;

import android.content.Context;

import com.sybedor.synapse.kddi.android.library.SynapseConfig;
import com.sybedor.synapse.kddi.android.library.http.Header;
import com.sybedor.synapse.kddi.android.library.http.Request;
import com.sybedor.synapse.kddi.android.library.http.TypedOutput;
import com.sybedor.synapse.kddi.android.library.preference.SynapsePreferenceManager;
import com.sybedor.synapse.kddi.android.library.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Request to the Synapse server: the base URL of the configured server plus the
 * endpoint and query parameters, the User-Agent header and the stored uuid cookie.
 */
public class SynapseRequestBuilder {

    public enum Method {
        GET, POST
    }

    private static final String COOKIE_SYNAPSE_UUID = "synapse_kddi_uuid=";

    private final Context mContext;
    private final Method mMethod;
    private String mUrl;
    private TypedOutput mBody;

    public SynapseRequestBuilder(Context context, Method method, String endpoint) {
        mContext = context;
        mMethod = method;
        mUrl = BaseUrl.getBaseUrl(SynapseConfig.isDebugMode()) + endpoint;
    }

    public SynapseRequestBuilder setBody(TypedOutput body) {
        mBody = body;
        return this;
    }

    /**
     * A null or empty key or value adds nothing (see ApiUtils.addParameter).
     */
    public SynapseRequestBuilder addUrlParameter(String key, String value) {
        mUrl = ApiUtils.addParameter(mUrl, key, value);
        return this;
    }

    /**
     * The header list is never null. The cookie is sent only while a saved uuid is unexpired.
     */
    public Request build() {
        List<Header> headers = new ArrayList<>();
        headers.add(ApiUtils.createUserAgentHeader());
        String synapseUuid = new SynapsePreferenceManager(mContext).getSynapseUuid();
        if (!StringUtils.isNullOrEmpty(synapseUuid)) {
            headers.add(new Header("Cookie", COOKIE_SYNAPSE_UUID + synapseUuid));
        }
        return new Request(mMethod.name(), mUrl, headers, mBody);
    }
}
