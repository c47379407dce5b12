package com.belberen.app.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.yandex.metrica.YandexMetrica;

/**
 * Base ListActivity with the same YandexMetrica reporting and restart-on-crash dialog as
 * MainFragmentActivity.
 */
public class MainListActivity extends ListActivity {
    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(MainListActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final MainListActivity activity = this;
        // Process-wide handler, replaced each time any such activity starts; the last one started
        // is used as the dialog context.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                final AlertDialog.Builder ad=new AlertDialog.Builder(activity);
                new Thread() {
                    public void run() {
                        // Gives the new thread a looper so the dialog can be shown from it. loop()
                        // below keeps the thread alive until the kill.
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
        YandexMetrica.onPauseActivity(MainListActivity.this);

        super.onPause();
    }
}
