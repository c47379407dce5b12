/*
 * Describes and opens the app's SQLite database, which holds one friends table, and the static
 * strings are the table and column names other classes splice into their SQL. SQLiteOpenHelper
 * calls onCreate once, when the database file is first made. onUpgrade is empty, so a higher
 * DB_version keeps the existing table unchanged.
 */
package com.belberen.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_helper extends SQLiteOpenHelper {
    public static int DB_version = 1;
    public static String DB_name = "DB_VOLO";
    public static String table_friends = "base_friends";
    public static String table_friends_id = "id";
    public static String table_friends_type = "type_friend";
    public static String table_friends_bd = "bd";
    public static String table_friends_img_path = "img_path";
    public static String table_friends_uid = "uid";
    public static String table_friends_status = "status";

    Context context;

    public DB_helper(Context this_context, String DB_name) {
        super(this_context, DB_name, null, DB_version);
        context = this_context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Only id is an integer; type and every other column are TEXT, so readers must parse
        // numbers back themselves.
        db.execSQL("CREATE TABLE " + table_friends + " (" + table_friends_id
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + table_friends_type + " TEXT, "
                + table_friends_bd + " TEXT, " + table_friends_img_path
                + " TEXT, " + table_friends_uid + " TEXT, "
                + table_friends_status + " TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
