/*
 * Caches the child views of one Synapse list row so that SampleAdapter can bind data without
 * searching the row again. The constructor looks up each view once from the inflated layout. The
 * unread badge has two forms: a frame holding one digit image, and a layout holding separate tens
 * and ones images.
 */
package com.lanretix.auoneshopping.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.widget.SelfLazyLoadImageView;
import com.sybedor.synapse.kddi.android.library.SynapseViewHolder;

public class MyViewHolder extends SynapseViewHolder {

    public LinearLayout rootView;
    public SelfLazyLoadImageView iconImageView;
    public TextView appNameView;
    public TextView notificationTextView;
    /**
     * Single-digit badge frame; badge_one_digit inside it shows a count from 1 to 9.
     */
    public FrameLayout sidebarBadge;
    public ImageView badge_one_digit;
    /**
     * Two-digit badge layout; the adapter puts the tens digit in badge_double_digit10 and the ones
     * digit in badge_double_digit01.
     */
    public LinearLayout sidebarBadgeDouble;
    public ImageView badge_double_digit10;
    public ImageView badge_double_digit01;
    public TextView disney;

    public MyViewHolder (View view) {
        super(view);
        this.rootView = (LinearLayout) view.findViewById(R.id.list_item_synapse_root);
        this.iconImageView = (SelfLazyLoadImageView) view.findViewById(R.id.list_item_synapse_image);
        this.appNameView = (TextView) view.findViewById(R.id.list_item_synapse_app_name);
        this.notificationTextView = (TextView) view.findViewById(R.id.list_item_synapse_notification_text);
        this.sidebarBadge = (FrameLayout) view.findViewById(R.id.sidebar_notification_badge);
        this.badge_one_digit = (ImageView) view.findViewById(R.id.sidebar_notification_badge_digit);
        this.sidebarBadgeDouble = (LinearLayout) view.findViewById(R.id.sidebar_notification_badge_double);
        this.badge_double_digit10 = (ImageView) view.findViewById(R.id.sidebar_notification_badge_double_digit10);
        this.badge_double_digit01 = (ImageView) view.findViewById(R.id.sidebar_notification_badge_double_digit01);
        this.disney = (TextView) view.findViewById(R.id.c_disney);
    }
}
