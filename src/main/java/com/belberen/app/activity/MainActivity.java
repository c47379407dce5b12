package com.belberen.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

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
        final MainActivity activity = this;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                final AlertDialog.Builder ad=new AlertDialog.Builder(activity);
                new Thread() {
                    public void run() {
                        Looper.prepare();
                        ad.setTitle("ИНФОРМАЦИЯ");
                        ad.setMessage("Необработанная ошибка. Приложение будет перезапущено.");
                        ad.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                Intent in = new Intent(activity, main.class);

                                startActivity(in);
                                finish();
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
        ft.commit();
    }

    /**
     * Removes the top fragment, whose onDestroy then returns its parent's view.
     */
    public void backFragfment() {
        getFragmentManager().popBackStack();
    }
}
