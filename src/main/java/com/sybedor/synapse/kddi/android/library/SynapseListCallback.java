package com.sybedor.synapse.kddi.android.library;

import java.util.List;

/**
 * Receives the result of Synapse.loadList. The list is never null; it is empty when neither the
 * server nor the cache has any item.
 */
public interface SynapseListCallback {

    void onLoadingListFinished(List<SynapseAppItem> list);
}
