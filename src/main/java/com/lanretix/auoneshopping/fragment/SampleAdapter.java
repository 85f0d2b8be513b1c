/*
 * Adapts Synapse app items to rows built on MyViewHolder. onCreateViewHolder inflates one row.
 * onBindViewHolder fills in the name, the first notification line, the unread-count badge and the
 * service marker. It then starts an icon load through the shared BitmapPool when the row's icon
 * URL has changed. Badge digits are drawables from a resource array, picked by digit value.
 */
package com.lanretix.auoneshopping.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.util.BitmapPool;
import com.sybedor.synapse.kddi.android.library.SynapseAppItem;
import com.sybedor.synapse.kddi.android.library.SynapseListAdapter;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("rawtypes")
public class SampleAdapter extends SynapseListAdapter<MyViewHolder> {

    /**
     * One pool shared by every row, passed to each icon load.
     */
    private BitmapPool imageCache = new BitmapPool();
    /**
     * Badge digit drawables; the code reads indices 0 to 9 and treats index n as the image for
     * digit n.
     */
    private TypedArray digits;

    public SampleAdapter(Activity activity, Listener listener ) {
        super(activity, listener);
        digits = activity.getResources().obtainTypedArray(R.array.sidebar_badge_digit);
    }

    @Override
    public MyViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        MyViewHolder viewHolder = new MyViewHolder(
                LayoutInflater.from(context).inflate(R.layout.list_item_synapse, null));
        return viewHolder;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(MyViewHolder holder, SynapseAppItem itemData) {
        // Name
        holder.appNameView.setText(itemData.getAppName());
        // Notification Text
        holder.notificationTextView.setText(
                itemData.getNotificationTextList().size() > 0 ? itemData.getNotificationTextList().get(0) : "");
        // Items with no notification text collapse the line instead of leaving an empty gap.
        holder.notificationTextView.setVisibility(
                itemData.getNotificationTextList().size() > 0 ? View.VISIBLE : View.GONE);

        // Sidebar badge panel
        int notiCount = itemData.getUnreadNotificationCount();
        // Counts of 10 or more use the two-digit layout, counts of 1 to 9 use the single frame,
        // and zero or negative counts hide both.
        if(notiCount >= 10){
            holder.sidebarBadgeDouble.setVisibility(View.VISIBLE);
            holder.sidebarBadge.setVisibility(View.GONE);
        }
        else if(notiCount > 0){
            holder.sidebarBadgeDouble.setVisibility(View.GONE);
            holder.sidebarBadge.setVisibility(View.VISIBLE);
        }
        else{
            holder.sidebarBadgeDouble.setVisibility(View.GONE);
            holder.sidebarBadge.setVisibility(View.GONE);
        }




        // サイドバーバッジ
        if(notiCount >= 100){
            Drawable d = digits.getDrawable(9);

            holder.badge_double_digit10.setImageDrawable(d);

            Drawable d2 = digits.getDrawable(9);
            holder.badge_double_digit01.setImageDrawable(d2);
        }
        else if(notiCount >= 10){
            // Splits a count from 10 to 99 into digits: 47 gives digit10 4 and digit01 7.
            int digit01 = (notiCount % 10);
            int digit10 = (notiCount % 100) / 10;

            Drawable d = digits.getDrawable(digit10);
            holder.badge_double_digit10.setImageDrawable(d);

            Drawable d2 = digits.getDrawable(digit01);
            holder.badge_double_digit01.setImageDrawable(d2);
        }
        else if(notiCount > 0){
            // For counts of 1 to 9, the count itself is the drawable index.
            Drawable d = digits.getDrawable(notiCount);
            holder.badge_one_digit.setImageDrawable(d);
        }
        else{
            holder.sidebarBadgeDouble.setVisibility(View.GONE);
            holder.sidebarBadge.setVisibility(View.GONE);
        }


        // Disney Pass
        holder.disney.setVisibility(itemData.getServiceName().equals("disney_pass") ? View.VISIBLE : View.GONE);

        // Icon
        String url = (String) holder.iconImageView.getTag();

        if(url == null || !url.equals(itemData.getLightIconUrl())) {
            // タグが null, または 前回と異なる場合は画像取得
            holder.iconImageView.setImageDrawable(null);
            holder.iconImageView.setTag(itemData.getLightIconUrl());

            try {
                holder.iconImageView.setImageUrl(new URL(itemData.getLightIconUrl()), imageCache);
            } catch (MalformedURLException e) {
                // An unparseable URL shows the no-image drawable; the tag already holds that URL,
                // so later binds of the same item do not retry.
                holder.iconImageView.setImageResource(R.drawable.image_cache_no_image);
            }
        }
    }


}
