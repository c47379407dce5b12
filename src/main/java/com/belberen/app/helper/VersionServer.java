package com.belberen.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class VersionServer {
    /**
     * Eagerly created, so it exists before the first getInstance call.
     */
    private static VersionServer ourInstance = new VersionServer();

    /**
     * A mutable static path with a slash on both sides.
     */
    public static String versionServer = "/v2/";

    /**
     * The API server's base URL that reqC puts before versionServer; a start or a test may point it
     * at another server.
     */
    public static String apiUrl = "https://api.sample-service.example";

    public Activity activity;

    public static VersionServer getInstance() {
        return ourInstance;
    }

    private VersionServer() {
    }

    /**
     * Настройки
     */
    public void userDefaultsSetStringForKey(String key, String value, Context c){
        // The getter uses the same file name; if they differ, stored values are not found.
        SharedPreferences sPref = c.getSharedPreferences("MyPreferences",c.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, value);
        // commit() writes synchronously and blocks the calling thread until the value is stored.
        ed.commit();
    }

    /**
     * Настройки
     */
    public String userDefaultsGetStringForKey(String key, Context c){
        SharedPreferences sPref = c.getSharedPreferences("MyPreferences",c.MODE_PRIVATE);
        // A missing key returns an empty string, not null, so absent and stored-empty look the
        // same.
        String string_res = sPref.getString(key, "");
        return string_res;
    }
}
