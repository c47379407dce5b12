/*
 * Reads and writes the friends table that DB_helper defines. The constructor opens a writable
 * connection at once and close() releases it, so each instance should be closed when its caller is
 * done. Every statement, including DELETE and INSERT, goes through rawQuery, and each method steps
 * the returned cursor before closing it. getFriends turns the rows back into friend objects.
 */
package com.belberen.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belberen.app.object.friend;

import java.util.ArrayList;

public class SQL_Friends {

	SQLiteDatabase db;
	DB_helper sql_device;
	Context context;

	public SQL_Friends(Context context) {
		this.context = context;
		sql_device = new DB_helper(context, DB_helper.DB_name);
		db = sql_device.getWritableDatabase();
	}

	public void close() {
		db.close();
		sql_device.close();
	}
	public void deleteFriends() {
		String request = "DELETE from " + DB_helper.table_friends;
		// rawQuery only prepares the statement; moving the cursor is what makes SQLite run the
		// DELETE.
		Cursor c = db.rawQuery(request, new String[] {});
		c.moveToFirst();
		c.close();
	}
	public void addFriend(friend _friend) {

		try {
			String request = "INSERT into " + DB_helper.table_friends + " (" + DB_helper.table_friends_type
					+ "," + DB_helper.table_friends_bd + ","
					+ DB_helper.table_friends_img_path + ","
					+ DB_helper.table_friends_uid + ","
					+ DB_helper.table_friends_status+ ") VALUES (?,?,?,?,?);";
			// values are bound as text, not spliced into the statement
			Cursor c = db.rawQuery(request, new String[] {String.valueOf(_friend.type),
					String.valueOf(_friend.db), String.valueOf(_friend.img_path),
					String.valueOf(_friend.uid), String.valueOf(_friend.status)});
			c.moveToFirst();
			c.close();
		} catch (Exception e) {
			// A failed insert is only logged; the caller gets no signal and the row is absent.
			e.printStackTrace();
		}
	}
	public ArrayList<friend> getFriends() {
		ArrayList<friend> array = new ArrayList<friend>();
		Cursor c = null;
		try {
			String request = "SELECT * from "
					+ DB_helper.table_friends + ";";
			c = db.rawQuery(request, new String[] {});
			c.moveToFirst();
			// An empty table gives a count of zero, so the loop is skipped and an empty list is
			// returned.
			for (int i = 0; i < c.getCount(); i++) {
				friend _friend = new friend();
				// The type column is stored as text; a value that is not a whole number makes
				// parseInt throw, the catch below ends the loop, and the rows gathered so far are
				// returned.
				_friend.type =  Integer.parseInt(c.getString(c
						.getColumnIndex(DB_helper.table_friends_type)));
				_friend.db = c.getString(c
						.getColumnIndex(DB_helper.table_friends_bd));
				_friend.img_path = c.getString(c
						.getColumnIndex(DB_helper.table_friends_img_path));
				_friend.uid = c.getString(c
						.getColumnIndex(DB_helper.table_friends_uid));
				_friend.status = c.getString(c
						.getColumnIndex(DB_helper.table_friends_status));
				if(_friend.name.length()>0)
					array.add(_friend);
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return array;
	}

}
