/*
 * Base list adapter that shows SynapseAppItem rows through a view holder that a subclass supplies.
 * getView takes the holder from a recycled row's tag, or asks onCreateViewHolder for a new one. It
 * then reports a shown event the first time each new highest position appears, binds the row
 * through onBindViewHolder, and installs a click handler. That handler launches the item, swaps in
 * the updated item returned by Synapse.launchApp and refreshes the list. setItems replaces the
 * contents and resets the shown-position high-water mark.
 */
package com.sybedor.synapse.kddi.android.library;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class SynapseListAdapter<T extends SynapseViewHolder> extends ArrayAdapter<SynapseAppItem> {

    private final Activity mActivity;
    /**
     * Highest position already reported as shown. The value -1 means none has been reported yet,
     * so position 0 still counts as new.
     */
    private int mLastMaxPosition = -1;
    private final Listener mListener;

    public SynapseListAdapter(Activity activity, Listener listener) {
        // Passes resource id 0 because rows come from onCreateViewHolder rather than from a layout
        // inflated by ArrayAdapter.
        super(activity, 0);

        mActivity = activity;
        mListener = listener;
        init();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        T viewHolder;
        if (convertView == null) {
            viewHolder = onCreateViewHolder(getContext(), parent);
            convertView = viewHolder.getView();
            convertView.setTag(viewHolder);
        } else {
            // This unchecked cast relies on every row view having been created by the branch
            // above, which sets its holder as the tag.
            viewHolder = (T) convertView.getTag();
        }

        final SynapseAppItem appItem = getItem(position);

        // Only rows beyond the furthest position seen so far are reported, so scrolling back does
        // not resend. For example, once rows 0 to 5 have appeared, showing row 3 again sends
        // nothing and row 6 sends one event.
        if (mLastMaxPosition < position) {
            mLastMaxPosition = position;
            SynapseAnalytics.trackServiceListItemShownEvent(getContext(), appItem.getId(), appItem.getLastNotificationId());
        }

        onBindViewHolder(viewHolder, appItem);

        // The listener is replaced on every bind, so a recycled row always launches the item
        // currently bound to it.
        viewHolder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SynapseAppItem updatedItem = Synapse.launchApp(appItem, mActivity);
                if (updatedItem != null) {
                    // The boolean result of update is ignored; the list is redrawn either way just
                    // below.
                    update(updatedItem);
                }
                // update に成功しなかった場合も含めて表示を更新する
                notifyDataSetChanged();

                if (mListener != null) {
                    mListener.onPartnerServiceLaunched(appItem.getServiceName());
                }
            }
        });

        return convertView;
    }

    public abstract T onCreateViewHolder(Context context, ViewGroup parent);

    public abstract void onBindViewHolder(T holder, SynapseAppItem appItem);

    public interface Listener {
        void onPartnerServiceLaunched(String serviceName);
    }

    public void setItems(List<SynapseAppItem> items) {
        // Turns off auto-notify so that each add does not trigger its own redraw. The closing
        // notifyDataSetChanged redraws once and, in ArrayAdapter, turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        // Resets the high-water mark so that rows of the new list are reported again as they
        // appear.
        init();
        for (SynapseAppItem item : items) {
            add(item);
        }
        notifyDataSetChanged();
    }

    private void init() {
        mLastMaxPosition = -1;
    }

    private boolean update(SynapseAppItem updatedItem) {
        if (updatedItem != null) {
            // getPosition matches by equals, which SynapseAppItem inherits from Object, so only
            // the very same instance is found. A result of -1 leaves the list untouched.
            int position = getPosition(updatedItem);
            if (0 <= position) {
                setNotifyOnChange(false);
                // Removes the item and reinserts it at the same index while notifications are off,
                // so the caller's single notifyDataSetChanged does the redraw.
                remove(updatedItem);
                insert(updatedItem, position);
                setNotifyOnChange(true);
                return true;
            }
        }
        return false;
    }

}
