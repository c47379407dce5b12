/*
 * Builds the friends screen. onCreate sets a custom action bar and the adapter, then getFriends
 * fills the static friendsArr from memory, from friends.list or from the server. A server answer
 * goes through searchFriends into the getContacts task, which reads the phone's contacts in the
 * background, sorts the list, shows it with fillFriends and writes it back with saveFriends. Taps
 * never open screens here: each one finishes with a result whose "res" extra the caller acts on.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.adapter.AlphabetListFAdapter;
import com.belberen.app.db.SQL_Friends;
import com.belberen.app.fragment.ChangeBonus;
import com.belberen.app.fragment.CreatePresent;
import com.belberen.app.helper.FriendComparator;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userDataSingleton;
import com.belberen.app.object.friend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Friends screen: server friends and phone contacts in one letter-grouped list. Started for a
 * result by appViewActivity, which routes by the "res" extra.
 */
public class friendsActivity extends MainActivity {
    ActionBar actionBar;
    View mCustomView;
    public userDataSingleton userDataS;
    public AlphabetListFAdapter adapter = new AlphabetListFAdapter();
    ProgressDialog d_progress;
    /**
     * Static, so the list outlives the screen; clearFriends empties it on sign out.
     */
    static ArrayList<friend> friendsArr = new ArrayList<friend>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the VersionServer singleton, whose versionServer field
        // prefixes the request URL in getFriends.
        VersionServer.getInstance().activity = this;
        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        mCustomView = LayoutInflater.from(this).inflate(R.layout.actbar_title_c, null);
        ((TextView) mCustomView.findViewById(R.id.txtActbarTitle)).setText("Друзья");
        // The home icon and title are turned off above, so this custom view is the whole bar; its
        // create button is hidden on this screen.
        mCustomView.findViewById(R.id.btnCreateItem).setVisibility(View.INVISIBLE);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_friends);
        userDataS = userDataSingleton.getInstance();
        // viewContext is assigned before init and parentMain after it. getFriends runs last
        // because fillFriends hands its rows to this adapter.
        adapter.viewContext = this;
        adapter.init();
        adapter.parentMain = this;
        getFriends();
    }

    /**
     * Memory first, then friends.list, then GET friends, which goes on to the phone's contacts.
     */
    public void getFriends() {
        // An empty list may only mean the process was restarted, so the file is tried before the
        // network. If both are empty and there is no connection, nothing is shown.
        if (friendsArr.size() == 0) loadFriends();
        if (friendsArr.size() > 0) {
            fillFriends(friendsArr);
        } else if (reqC.hasConnection(this)) {
            reqC req = new reqC(this);
            JSONObject obj = userDataS.getUserData();
            try {
                // The user's uid and secret are read first, so if either is missing a
                // JSONException is thrown and no request is sent.
                req.execute("GET", "", VersionServer.getInstance().versionServer + "friends?lang=ru", "", obj.getString("uid"), obj.getString("secret"));
                req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                    @Override
                    public void setMyTaskComplete(String response) {
                        Log.d("wini response", response);
                        try {
                            JSONObject obj_response = new JSONObject(response);
                            // Only code G01 leads on to the list. Any other code shows the
                            // server's msg as a toast, and an unparsable response is only logged,
                            // which leaves the list empty.
                            if (obj_response.getString("code").equals("G01")) {
                                searchFriends(obj_response);
                            } else {
                                Toast.makeText(getApplicationContext(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Server friends (type 1) replace the SQL_Friends table and go into the list; the contacts
     * task adds the phone's contacts and saves the lot.
     */
    public void searchFriends(JSONObject friends) {
        try {
            SQL_Friends db_f = new SQL_Friends(this);
            // The table is cleared so that it holds exactly the friends in this response.
            // friendsArr is not cleared, because getFriends reaches this point only when
            // friendsArr is empty.
            db_f.deleteFriends();
            JSONArray arr = friends.getJSONArray("friends");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject f = arr.getJSONObject(i);
                friend new_friend = new friend();
                new_friend.type = 1;
                new_friend.name = f.getString("name");
                // A missing key or a JSON null leaves the field unset. For example, name "Ann"
                // with surname "Lee" gives "Ann Lee".
                if (!f.isNull("surname"))
                    new_friend.name = new_friend.name + " " + f.getString("surname");
                if (!f.isNull("bd"))
                    new_friend.db = f.getString("bd");
                if (!f.isNull("img"))
                    new_friend.img_path = f.getString("img");
                // uid and status are required: if either is missing, a JSONException ends the
                // method, and the friends read so far stay in the table and in the list while the
                // contacts task does not start.
                new_friend.uid = f.getString("uid");
                new_friend.status = f.getString("status");
                db_f.addFriend(new_friend);
                friendsArr.add(new_friend);
            }
            // Friends added by phone who have not signed up yet (type 2).
            JSONArray inv = friends.optJSONArray("invited");
            // When "invited" is absent, inv is null and the loop does not run. Invited entries go
            // only into friendsArr, never into SQL_Friends.
            for (int i = 0; inv != null && i < inv.length(); i++) {
                friend new_friend = new friend();
                new_friend.type = 2;
                new_friend.name = inv.getJSONObject(i).getString("name");
                new_friend.phones = inv.getJSONObject(i).getString("phone");
                friendsArr.add(new_friend);
            }
            db_f.close();
            // The task starts last, so its onPostExecute sorts server, invited and contact entries
            // together.
            new getContacts().execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each contact with a phone as a type 0 friend, its numbers joined with ", ". Runs off
     * the main thread; without contacts access nothing is added.
     */
    public void fetchContacts() {
        ContentResolver cr = getContentResolver();
        Cursor cursor;
        try {
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (cursor == null) return;
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // A contact with no name or with a HAS_PHONE_NUMBER of 0 is skipped before any phone
            // lookup.
            if (name == null || hasPhone == null || Integer.parseInt(hasPhone) == 0) continue;
            friend newf = new friend();
            newf.name = name;
            Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))}, null);
            // sep is empty before the first number and ", " after it, so numbers A and B are
            // appended as A and then ", B".
            String sep = "";
            while (phoneCursor != null && phoneCursor.moveToNext()) {
                newf.phones += sep + phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                sep = ", ";
            }
            if (phoneCursor != null) phoneCursor.close();
            newf.type = 0;
            friendsArr.add(newf);
        }
        cursor.close();
    }

    /**
     * Runs fetchContacts on a worker thread; the steps before and after it run on the UI thread,
     * and only those touch the dialog and the ListView.
     */
    public class getContacts extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            d_progress = new ProgressDialog(friendsActivity.this);
            d_progress.setMessage(getResources().getText(R.string.friends_progress));
            d_progress.setCancelable(false);
            d_progress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            fetchContacts();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Sorting before saveFriends stores friends.list already ordered, so the memory and
            // file paths in getFriends can call fillFriends without sorting.
            Collections.sort(friendsArr, new FriendComparator());
            fillFriends(friendsArr);
            d_progress.dismiss();
            d_progress = null;
            saveFriends();
        }
    }

    /**
     * Restores the list from friends.list; a missing or unreadable file leaves it as it was.
     */
    protected void loadFriends() {
        // The cast assumes saveFriends wrote the file; a read or cast failure is caught and only
        // logged.
        try {
            File f = new File(getFilesDir().getPath() + "/friends.list");
            if (f.exists()) {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
                // friendsArr is given a new list object; the items are not added to the old one.
                friendsArr = (ArrayList<friend>) ois.readObject();
                ois.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole of friendsArr, replacing any earlier friends.list because append is false.
     * The friend class must be Serializable, or writeObject throws and the failure is only logged.
     */
    protected void saveFriends() {
        try {
            ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir().getPath() + "/friends.list"), false));
            o.writeObject(friendsArr);
            o.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is sorted Z to A (FriendComparator) and walked from its end, so rows run A to Z
     * with a letter header (digits under "#") wherever the first letter changes. Blank names
     * get no row.
     */
    public void fillFriends(ArrayList<friend> array) {
        List<AlphabetListFAdapter.Row> rows = new ArrayList<AlphabetListFAdapter.Row>();
        String previousLetter = null;
        // For example, with the array ["Boris", "Anna", "Alex"] the loop walks back from the end
        // and gives the rows A, Alex, Anna, B, Boris.
        for (int i = array.size() - 1; i >= 0; i--) {
            friend f = array.get(i);
            String name = f.name == null ? "" : f.name.trim();
            if (name.length() == 0) continue;
            // Only the first character picks the section, and upper-casing puts "anna" and "Anna"
            // under the same A.
            String firstLetter = name.substring(0, 1).toUpperCase();
            // Every digit maps to "#". Because only neighbouring entries are compared, a second
            // "#" header appears if letters fall between digit names in the sorted order.
            if (firstLetter.matches("[0-9]")) firstLetter = "#";
            if (!firstLetter.equals(previousLetter)) {
                rows.add(new AlphabetListFAdapter.Section(firstLetter));
            }
            rows.add(new AlphabetListFAdapter.Item(f));
            previousLetter = firstLetter;
        }
        adapter.setRows(rows);
        ((ListView) findViewById(R.id.listFriends)).setAdapter(adapter);
    }

    /**
     * Congratulate: appViewActivity opens the cards screen for this friend.
     */
    public void openPresent(AlphabetListFAdapter.Item item) {
        // The caller reads "res" to choose the next screen. putExtra accepts "item" only because
        // AlphabetListFAdapter.Item is Parcelable or Serializable.
        Intent intent = new Intent();
        intent.putExtra("res", "show_presents");
        intent.putExtra("item", item);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * appViewActivity loads friend/{uid} and opens the friend's gift list.
     */
    public void showFriendData(friend f) {
        Intent intent = new Intent();
        intent.putExtra("res", "show_friend_profile");
        intent.putExtra("data", f.uid);
        // f.uid is sent on its own in "data" and again inside the wrapped Item.
        intent.putExtra("item", new AlphabetListFAdapter.Item(f));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The View parameter has the form that android:onClick handlers need; it is never read.
     */
    public void showProfile(View v) {
        Intent intent = new Intent();
        intent.putExtra("res", "show_profile");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * This sends the same "res" value as openPresent, but with no "item" extra.
     */
    public void showPresents(View v) {
        Intent intent = new Intent();
        intent.putExtra("res", "show_presents");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Back closes an open pop-up first; otherwise it leads on to settings.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat events are ignored, so holding Back cannot close the pop-up and then leave the
        // screen in one press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Whatever fragment sits in fragmentConteiner counts as the pop-up.
            Fragment popUp = getFragmentManager().findFragmentById(R.id.fragmentConteiner);
            if (popUp != null) {
                getFragmentManager().beginTransaction().remove(popUp).commit();
                return true;
            }
            Intent intent = new Intent();
            intent.putExtra("res", "show_settings");
            setResult(RESULT_OK, intent);
            finish();
            // Consuming the key keeps the default Back handling from finishing the screen again
            // without a result.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empties the cached list and friends.list (sign out); the card and bonus pickers that share
     * the file are emptied too.
     */
    public static void clearFriends(Context context) {
        // Static, so it works with no friends screen open; the context is only passed on to the
        // two picker classes.
        friendsArr.clear();
        CreatePresent.clearFriends(context);
        ChangeBonus.clearFriends(context);
    }
}
