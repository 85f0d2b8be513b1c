/*
 * Entry point for view intents coming from outside. An ACTION_VIEW launch is forwarded to the top
 * page of MainActivity; any other launch just closes. Forwarding goes through InitializedActivity,
 * which gets the real target intent in the "start_intent" extra, and this activity finishes at
 * once so it is not left behind.
 */
package com.lanretix.auoneshopping.activity;

import android.app.Activity;
import android.content.Intent;

public class PartnerActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            startMainActivity();
        } else {
            finish();
        }
    }

    /**
     * Same forwarding, but the target is SearchResultActivity with the text in the "query" extra.
     */
    protected void startSearchResultActivity(String data) {
        Intent startIntent = new Intent(getApplication(), SearchResultActivity.class);
        startIntent.putExtra("query", data);
        Intent redirectIntent = new Intent(this, InitializedActivity.class);
        redirectIntent.putExtra("start_intent", startIntent);
        startActivity(redirectIntent);
        finish();
    }

    protected void startMainActivity() {
        Intent mainIntent = new Intent(getApplication(), MainActivity.class);
        mainIntent.putExtra(BaseActivity.PAGE_MOVE_KEY, BaseActivity.PAGE_MOVE_TOP);
        Intent redirectIntent = new Intent(this, InitializedActivity.class);
        redirectIntent.putExtra("start_intent", mainIntent);
        startActivity(redirectIntent);
        finish();
    }
}
