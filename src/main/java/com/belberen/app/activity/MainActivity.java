/*
 * Every screen that extends this class reports resume and pause to YandexMetrica and calls
 * MainFragmentActivity.restartOnCrash on each start. Screens stack fragments with changeScene and
 * drop the top one with backFragfment, which pops the same back stack that changeScene pushes to.
 */
package com.belberen.app.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

import com.yandex.metrica.YandexMetrica;

/**
 * Base Activity with the same YandexMetrica reporting and restart-on-crash dialog as
 * MainFragmentActivity, and the fragment stack that settings and bonus screens use.
 */
public class MainActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(MainActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainFragmentActivity.restartOnCrash(this);
    }

    @Override
    protected void onPause() {
        // The pause report comes before super.onPause, just as the resume report comes after
        // super.onResume, so both reports fall inside the span in which the Activity is resumed.
        YandexMetrica.onPauseActivity(MainActivity.this);

        super.onPause();
    }

    /**
     * Adds the fragment over the one shown in containerId and puts it on the back stack, so the
     * one under it stays.
     */
    public void changeScene(Fragment fragment, int containerId) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(containerId, fragment);
        ft.addToBackStack(null);
        // commit is asynchronous, so the fragment is attached on a later pass of the main thread,
        // not by the time this method returns.
        ft.commit();
    }

    /**
     * Removes the top fragment, whose onDestroy then returns its parent's view.
     */
    public void backFragfment() {
        getFragmentManager().popBackStack();
    }
}
