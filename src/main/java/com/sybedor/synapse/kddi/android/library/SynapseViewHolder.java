/*
 * Base row holder that keeps a row view and the context taken from it. SynapseListAdapter stores
 * the holder as the row's tag and calls getView to attach its click handler.
 */
package com.sybedor.synapse.kddi.android.library;

import android.content.Context;
import android.view.View;

public abstract class SynapseViewHolder {
    private final Context mContext;
    private View mView;

    public SynapseViewHolder(View itemView) {
        mContext = itemView.getContext();
        mView = itemView;
    }

    public Context getContext() {
        return mContext;
    }

    public View getView() {
        return mView;
    }
}
