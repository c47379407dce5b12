// Stand-in for the YandexMetrica analytics SDK: the served library throws until it is activated,
// and this app never activates it. It records nothing.
package com.yandex.metrica;

import android.app.Activity;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void onResumeActivity(Activity activity) {
    }

    public static void onPauseActivity(Activity activity) {
    }
}
