/*
 * Builds the navigation drawer and refills its list of partner apps. setUpViews fixes the drawer
 * width and stacks three headers on one ListView: an ad banner, a panel of menu buttons and a
 * section title. It then attaches a SampleAdapter for Synapse items and adds a version footer.
 * Menu taps and partner launches are passed to the hosting MainActivity through onSideMenuClicked.
 * refreshList fetches items from Synapse asynchronously, with mIsLoading shared between the
 * request and its callback so that only one load runs at a time. Each result replaces the adapter
 * contents and shows or hides the section title.
 */
package com.lanretix.auoneshopping.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.activity.MainActivity;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGListener;
import com.sybedor.synapse.kddi.android.library.Synapse;
import com.sybedor.synapse.kddi.android.library.SynapseAppItem;
import com.sybedor.synapse.kddi.android.library.SynapseListAdapter;
import com.sybedor.synapse.kddi.android.library.SynapseListCallback;

import java.util.ArrayList;
import java.util.List;

public class DrawerFragment extends Fragment {

    /**
     * Root container whose width setUpViews overrides with a fixed 220dp.
     */
    private FrameLayout mRootLayout;
    private ListView mListView;
    /**
     * Section title shown above the Synapse items; the load callback hides it when the list comes
     * back empty.
     */
    private TextView mHeaderView;
    private SampleAdapter mSampleAdapter;
    /**
     * Set while a Synapse request is outstanding and cleared when its callback runs, so repeated
     * drawer openings do not start overlapping loads.
     */
    private boolean mIsLoading = false;

    /**
     * インスタンス取得
     */
    public static DrawerFragment newInstance() {
        return new DrawerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        setUpViews(view);
        // Only a recreated fragment, one with saved state, loads at once; a newly created one
        // waits for onDrawerOpened to fill the list.
        if(savedInstanceState!= null) {
        	refreshList();
        }
        return view;

    }



	/**
     * ドロワーを開いた時にデータ再取得
     */
    public void onDrawerOpened() {
    	// Every opening of the drawer asks Synapse for a fresh list, unless a load is still pending.
    	refreshList();
    }


    /**
     * Synapseモジュールからデータ取得してリスト更新
     */
    private void refreshList() {
        // Skips the request while one is pending, or when the fragment is detached and has no
        // Activity to pass to Synapse.
        if (mIsLoading || getActivity() == null) {
            return;
        }
        mIsLoading = true;
        Synapse.loadList(getActivity(), new SynapseListCallback() {
            @Override
            public void onLoadingListFinished(List<SynapseAppItem> list) {
                // Cleared before the views are updated, so the next drawer opening can request
                // again.
                mIsLoading = false;
                // Copies the result into a new list before handing it to the adapter.
                List<SynapseAppItem> adapterList = new ArrayList<>();
                for (SynapseAppItem item : list) {
                    adapterList.add(item);
                }
                // Null checks cover a callback that arrives before the views have been set up.
                if (mSampleAdapter != null) {
                    mSampleAdapter.setItems(adapterList);
                }
                if (mHeaderView != null) {
                    mHeaderView.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }



	/**
     * View生成
     */
    private void setUpViews(View view){
        // ルートレイアウト
        mRootLayout = (FrameLayout) view.findViewById(R.id.fragment_drawer_root);

        // 幅設定（220dp）
        float density = getResources().getDisplayMetrics().density;
        // Converts 220dp to pixels, rounding to the nearest pixel: density 2.0 gives 440.5, which
        // truncates to 440, and density 1.33 gives 293.1, which becomes 293.
        int width = (int) (220 * density + 0.5f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        mRootLayout.setLayoutParams(params);
        // ListView
        mListView = (ListView)view.findViewById(R.id.fragment_drawer_listview);

        //広告
        LinearLayout adPanel = new LinearLayout(getActivity());
        adPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        adg = new ADG(getActivity());
        adg.setLocationId(getResources().getString(R.string.adg_location_id));
        // The free-size frame matches the drawer's 220dp width.
        adg.setAdFrameSize(ADG.AdFrameSize.FREE.setSize(220, 183));
        adg.setAdListener(new AdListener());
        adPanel.addView(adg);
        // Headers appear in the order added, so the ad comes first, then the menu panel, then the
        // section title, and the adapter rows follow them.
        mListView.addHeaderView(adPanel);

        // AppMenu
        View appMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_app, null);
        // Passing false makes the whole panel non-selectable as a list row; only its individual
        // buttons react to taps.
        mListView.addHeaderView(appMenuView, null, false);

        // サイドバーメニューのクリックリスナ
        class SideMenuButtonClickListener implements View.OnClickListener {
            @Override
			public void onClick(View v) {
                try {
                    MainActivity activity = ((MainActivity) getActivity());
                    // The clicked view's id tells the activity which menu entry was chosen.
                    activity.onSideMenuClicked(v.getId());
                } catch (ClassCastException e) {
                    // A host that is not a MainActivity fails here with a descriptive
                    // ClassCastException instead of the bare cast error.
                    throw new ClassCastException("activity が onSideMenuClicked を実装していません.");
                }
            }
        }


        // 各ボタンのクリックリスナ設定
        SideMenuButtonClickListener clickListener = new SideMenuButtonClickListener();
        appMenuView.findViewById(R.id.side_menu_top).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_search).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_mypage).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_favorite).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_history).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_cart).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_reflesh).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_preference).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_information).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_help).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_opensource).setOnClickListener(clickListener);
        appMenuView.findViewById(R.id.side_menu_privacy).setOnClickListener(clickListener);

        // ヘッダー生成
        View headerViewRoot = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_synapse_header, null);
        mHeaderView = (TextView) headerViewRoot.findViewById(R.id.list_item_synapse_header_text);
        mListView.addHeaderView(headerViewRoot, null, false);

        // サンプルアダプタ生成
        SynapseListAdapter.Listener listener = new SynapseListAdapter.Listener() {
            @Override
			public void onPartnerServiceLaunched(String serviceName) {
                    try {
                        MainActivity activity = ((MainActivity) getActivity());
                        // A partner launch is reported with 0 rather than a view id; the service
                        // name is not forwarded.
                        activity.onSideMenuClicked(0);
                    } catch (ClassCastException e) {
                        throw new ClassCastException("activity が onSideMenuClicked を実装していません.");
                    }
            }
        };
        // Created after all headers have been added, because older ListView versions accept
        // addHeaderView only before setAdapter.
        mSampleAdapter = new SampleAdapter(getActivity(), listener);
        mListView.setAdapter(mSampleAdapter);
        // フッター生成
        View footerViewRoot = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_footer, null);
        TextView versionView = (TextView) footerViewRoot.findViewById(R.id.list_item_version);

        //PackageManagerを取得
        PackageManager packageManager = getActivity().getPackageManager();

        try {
            // バージョン情報など取得
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            //バージョン表示
            versionView.setText("Ver." + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, a fixed version label is shown instead.
            versionView.setText("Ver.3.0.0+");
            e.printStackTrace();
        }
        mListView.addFooterView(footerViewRoot, null, false);



    }

    //ADG
    private ADG adg;
    /**
     * Receives ADG ad events; every callback is empty, so ad arrival, failures and browser or
     * video transitions leave the drawer unchanged.
     */
    class AdListener extends ADGListener{
        private static final String _TAG = "ADGListener";
        @Override
		public void onReceiveAd() {
        }

        @Override
		public void onFailedToReceiveAd() {
        }

        @Override
		public void onInternalBrowserOpen() {
        }

        @Override
		public void onInternalBrowserClose() {
        }

        @Override
		public void onVideoPlayerStart() {
        }

        @Override
		public void onVideoPlayerEnd() {
        }
    }
}
