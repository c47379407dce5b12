/*
 * ListActivity counterpart of MainFragmentActivity that reports resume and pause to YandexMetrica
 * and installs the shared restart-on-crash handler each time it starts.
 */
package com.belberen.app.activity;

import android.app.ListActivity;

import com.yandex.metrica.YandexMetrica;

public class MainListActivity extends ListActivity {
    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(MainListActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainFragmentActivity.restartOnCrash(this);
    }

    @Override
    protected void onPause() {
        YandexMetrica.onPauseActivity(MainListActivity.this);

        super.onPause();
    }
}
