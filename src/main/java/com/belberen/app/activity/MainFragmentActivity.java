/*
 * Base FragmentActivity that reports resume and pause to YandexMetrica and installs a process-wide
 * crash handler on every start; MainListActivity reuses the same handler through restartOnCrash.
 */
package com.belberen.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.support.v4.app.FragmentActivity;

import com.yandex.metrica.YandexMetrica;

public class MainFragmentActivity extends FragmentActivity {
    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(MainFragmentActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start replaces the default handler, so the dialog and the restart use whichever
        // activity started most recently.
        restartOnCrash(this);
    }

    /**
     * Logs the throwable and shows the restart dialog over the activity when any thread throws;
     * OK starts main again and ends the process.
     */
    static void restartOnCrash(final Activity activity) {
        // The previous default handler is neither kept nor called, so the platform's own crash
        // handling does not run after this one.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("wini", "uncaught exception in " + thread.getName(), throwable);
                final AlertDialog.Builder ad=new AlertDialog.Builder(activity);
                // A fresh thread with its own Looper shows the dialog, and Looper.loop keeps that
                // thread alive to deliver the OK click.
                new Thread() {
                    public void run() {
                        Looper.prepare();
                        ad.setTitle("ИНФОРМАЦИЯ");
                        ad.setMessage("Необработанная ошибка. Приложение будет перезапущено.");
                        ad.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                Intent in = new Intent(activity, main.class);

                                activity.startActivity(in);
                                activity.finish();
                                // Killing the process after startActivity ends every thread,
                                // including the one left running in Looper.loop.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        ad.show();
                        Looper.loop();
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onPause() {
        YandexMetrica.onPauseActivity(MainFragmentActivity.this);

        super.onPause();
    }
}
