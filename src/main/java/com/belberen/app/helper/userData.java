/*
 * Saves the signed-in user as one flat "key=value&..." string in an app-private file and reads it
 * back as a JSONObject of strings; a missing file reads as the NO_USER record. The profile photo
 * is kept apart as a PNG file in the same private files folder. writeUserData is static, while the
 * read and photo methods need an instance, although they use no instance state.
 */
package com.belberen.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

//-----------------------------------------------------------------------------
// The signed-in user and the profile photo, kept in the app's private files
//-----------------------------------------------------------------------------
public class userData {

    /**
     * Holds the "key=value&key=value" string exactly as writeUserData got it.
     */
    static final String USER_FILE = "user_data";

    /**
     * Holds the profile photo as a PNG.
     */
    static final String IMAGE_FILE = "user_photo.png";

    /**
     * The record of "no user on this device": each key's placeholder, as sign-out stores it and
     * main checks for (user_phone=phone).
     */
    public static final String NO_USER = "user_name=name&user_second_name=user_second_name"
            + "&user_birthday=birthday&user_phone=phone&uid=uid&secret=secret"
            + "&ozon_email=ozon_email&ozon_pass=ozon_pass";

    /**
     * Stores the user as "key=value&..." (user_name, user_second_name, user_birthday, user_phone,
     * uid, secret, ozon_email, ozon_pass), replacing what was stored. Sign-out stores each key's
     * placeholder, e.g. user_phone=phone.
     */
    public static void writeUserData(Context context, String data) throws IOException {
        // MODE_PRIVATE truncates the file, so the old record is fully replaced. The string is
        // written as given, with no escaping.
        Writer out = new OutputStreamWriter(
                context.openFileOutput(USER_FILE, Context.MODE_PRIVATE), "UTF-8");
        try {
            out.write(data);
        } finally {
            out.close();
        }
        Log.d("wini", "user data written");
    }

    /**
     * The stored user with every value as a string; the NO_USER record when nothing is stored
     * yet, as after sign-out. A pair is cut at its first '=', so a value may itself hold '=' but
     * not '&'.
     */
    public JSONObject readUserData(Context context) throws IOException, JSONException {
        // getFileStreamPath points into the same folder that openFileOutput writes to, so this is
        // the file writeUserData created.
        File file = context.getFileStreamPath(USER_FILE);
        StringBuilder data = new StringBuilder();
        if (!file.exists()) {
            data.append(NO_USER);
        } else {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                char[] buf = new char[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    data.append(buf, 0, n);
                }
            } finally {
                in.close();
            }
        }
        JSONObject obj = new JSONObject();
        // Example: "user_name=Anna&secret=a=b&uid" gives
        // {"user_name":"Anna","secret":"a=b","uid":""}. An empty file yields one empty pair,
        // stored as key "" with value "".
        for (String pair : data.toString().split("&")) {
            String[] kv = pair.split("=", 2);
            // If a key occurs twice, JSONObject.put overwrites it, so the later value wins.
            obj.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return obj;
    }

    /**
     * The stored profile photo, or null when none is stored.
     */
    public Bitmap getProfileImage(Context context) throws IOException {
        File file = context.getFileStreamPath(IMAGE_FILE);
        if (!file.exists())
            return null;
        FileInputStream in = new FileInputStream(file);
        try {
            // Also null when the file exists but cannot be decoded as an image.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Stores the profile photo, replacing the previous one. The bitmap must not be null.
     */
    public void writeProfileImage(Context context, Bitmap bitmap) throws IOException {
        FileOutputStream out = context.openFileOutput(IMAGE_FILE, Context.MODE_PRIVATE);
        try {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
