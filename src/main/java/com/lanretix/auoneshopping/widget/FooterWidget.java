/*
 * Wires the footer's menu buttons, found by id once the layout is inflated, so that each click
 * logs an operation and then opens a screen. Top, search and favorite start MainActivity with a
 * PAGE_MOVE_KEY extra naming the page, while history starts HistoryActivity. A button missing from
 * the inflated layout is skipped and gets no listener.
 */
package com.lanretix.auoneshopping.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.activity.BaseActivity;
import com.lanretix.auoneshopping.activity.HistoryActivity;
import com.lanretix.auoneshopping.activity.MainActivity;
import com.lanretix.auoneshopping.service.OperationLogService;

public class FooterWidget extends LinearLayout {

    public FooterWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FooterWidget(Context context) {
        super(context);
    }

    // 各メニューボタンに遷移処理を設定する
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children exist only once inflation finishes, so the lookups happen here rather than
        // in the constructors.
        View topButton = findViewById(R.id.menu_top);
        if (null != topButton) {
            topButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The log entry is stamped before the screen opens, and each click creates a
                    // new OperationLogService from the widget's context.
                    new OperationLogService(getContext()).stamp(OperationLogService.OPERATION_LOG_MENU_TOP);
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    // Top, search and favorite differ only in this extra, which tells MainActivity
                    // which page to show.
                    intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_TOP);
                    getContext().startActivity(intent);
                }
            });
        }

        View searchButton = findViewById(R.id.menu_search);
        if(null != searchButton) {
            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new OperationLogService(getContext()).stamp(OperationLogService.OPERATION_LOG_MENU_SEARCH);

                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_SEARCH);
                    getContext().startActivity(intent);
                }
            });
        }

        View favoriteButton = findViewById(R.id.menu_favorite);
        if (null != favoriteButton) {
            favoriteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new OperationLogService(getContext()).stamp(OperationLogService.OPERATION_LOG_MENU_FAVORITE);

                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_FAVORITE);
                    getContext().startActivity(intent);

                }
            });
        }

        View historyButton = findViewById(R.id.menu_history);
        if(null != historyButton) {
            historyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new OperationLogService(getContext()).stamp(OperationLogService.OPERATION_LOG_MENU_HISTORY);

                    // History opens its own activity with no extra.
                    Intent intent = new Intent(getContext(), HistoryActivity.class);
                    getContext().startActivity(intent);
                }
            });
        }
    }
}
